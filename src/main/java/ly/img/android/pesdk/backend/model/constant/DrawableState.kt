package ly.img.android.pesdk.backend.model.constant

/**
 * Drawable states, each with the android.R.attr states that it sets.
 */
enum class DrawableState(@JvmField val stateList: IntArray) {
    /**
     * An empty array, which sets no state attribute.
     */
    EMPTY_STATE_SET(intArrayOf()),
    NORMAL(intArrayOf(android.R.attr.state_enabled)),
    PRESSED(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed))
}
