package ly.img.android.pesdk.utils

/**
 * A touch event in image coordinates, handed to the layers.
 */
class TransformedMotionEvent
