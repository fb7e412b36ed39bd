package ly.img.android.pesdk.backend.layer.base

import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * What the editor calls on each of its layers.
 */
interface LayerI {
    fun onActivated()

    fun onDeactivated()

    fun onAttached(): Boolean

    fun onDetached(): Boolean

    fun onSizeChanged(w: Int, h: Int)

    fun onMotionEvent(event: TransformedMotionEvent)

    fun doRespondOnClick(event: TransformedMotionEvent): Boolean
}
