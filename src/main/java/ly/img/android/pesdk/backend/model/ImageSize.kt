package ly.img.android.pesdk.backend.model

/**
 * Size of an image as stored ([realWidth] x [realHeight]) and, with its [rotation] in degrees, as
 * shown ([width] x [height]).
 */
class ImageSize @JvmOverloads constructor(
    @JvmField val realWidth: Int,
    @JvmField val realHeight: Int,
    @JvmField val rotation: Int = 0
) {
    /**
     * A rotation of 90 or 270 swaps the sides, so 4000x3000 at 90 shows as 3000x4000. A negative
     * rotation such as -90 swaps too.
     */
    @JvmField
    val width = if (rotation % 180 == 0) realWidth else realHeight

    @JvmField
    val height = if (rotation % 180 == 0) realHeight else realWidth

    /**
     * A zero height gives an infinite or NaN aspect.
     */
    val aspect: Double get() = width.toDouble() / height

    /**
     * The size counts as zero when either side is 0.
     */
    fun isZero(): Boolean = width == 0 || height == 0

    companion object {
        @JvmField
        val ZERO = ImageSize(0, 0)
    }
}
