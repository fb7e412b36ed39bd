package ly.img.android.pesdk.kotlin_extension

/**
 * The larger of this value and [min].
 */
infix fun Int.butMin(min: Int): Int = if (this < min) min else this
