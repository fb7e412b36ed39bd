package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import ly.img.android.IMGLY
import ly.img.android.R

/**
 * missingOrBrokenIcon decodes on every call; NOTHING_BITMAP is one shared instance.
 */
object BitmapFactoryUtils {
    /** A transparent 1x1 bitmap. */
    @JvmField
    val NOTHING_BITMAP: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /** The icon shown for a broken or missing image. */
    @JvmStatic
    fun missingOrBrokenIcon(): Bitmap = BitmapFactory.decodeResource(IMGLY.getAppResource(), R.drawable.imgly_broken_or_missing_file)
}
