package ly.img.android.pesdk.utils

/**
 * Holds a value made by [initializer] on the first read, and made again after [forceDestroy] or
 * when [resetIf] is true for the current value. The value may be null.
 */
class SingletonReference<T>(
    private val resetIf: ((T) -> Boolean)? = null,
    private val initializer: () -> T
) {
    /**
     * Needed because a null current can't tell "not made yet" from "made as null".
     */
    private var isSet = false
    private var current: T? = null

    @Suppress("UNCHECKED_CAST")
    val value: T
        @Synchronized get() {
            // resetIf is not asked before the first make, and it may be handed null.
            if (!isSet || resetIf?.invoke(current as T) == true) {
                current = initializer()
                isSet = true
            }
            return current as T
        }

    @Synchronized
    fun forceDestroy() {
        isSet = false
        current = null
    }
}
