package ly.img.android.pesdk.backend.operator.rox.models

/**
 * What a render of the layers is asked for.
 */
class Requested
