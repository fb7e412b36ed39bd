package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.support.annotation.DrawableRes
import android.view.ContextThemeWrapper
import java.io.IOException
import java.io.InputStream
import kotlin.math.roundToInt
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * A bitmap image, from a drawable resource or a Uri, decoded with [BitmapFactory].
 */
class ImageSource private constructor(@DrawableRes private val resourceId: Int, private val uri: Uri?) {

    /**
     * This is built on the first use of the companion, so IMGLY.appContext must be set by then.
     */
    companion object {
        /** A themed context of the app, for drawables that resolve theme attributes. */
        @JvmField
        val defaultThemeContext: Context = ContextThemeWrapper(IMGLY.appContext, android.R.style.Theme_DeviceDefault)

        @JvmStatic
        fun create(@DrawableRes resourceId: Int) = ImageSource(resourceId, null)

        @JvmStatic
        fun create(uri: Uri) = ImageSource(0, uri)
    }

    /**
     * Any failure to open yields null, so callers see a missing stream and never an exception.
     */
    private fun openStream(): InputStream? = try {
        if (uri == null) {
            IMGLY.getAppResource().openRawResource(resourceId)
        } else {
            IMGLY.appContext.contentResolver.openInputStream(uri)
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Each decode opens a fresh stream and closes it when done.
     */
    private fun decode(options: BitmapFactory.Options): Bitmap? = openStream()?.use {
        BitmapFactory.decodeStream(it, null, options)
    }

    /** The stored size and MIME type; a size of 0 or -1 when the image can't be read. */
    private val bounds: BitmapFactory.Options by lazy {
        BitmapFactory.Options().apply {
            // This reads only the dimensions and the MIME type, and allocates no pixels.
            inJustDecodeBounds = true
            decode(this)
        }
    }

    /**
     * Only Uri sources read EXIF; a resource always counts as unrotated.
     */
    private val rotation: Int by lazy {
        if (uri == null) {
            0
        } else try {
            // A missing tag, the flipped orientations and every other value count as 0.
            when (openStream()?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) }) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            0
        }
    }

    /** The image's size, with the EXIF rotation of a Uri source; zero when it can't be read. */
    val size: ImageSize
        get() = if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            ImageSize(bounds.outWidth, bounds.outHeight, rotation)
        } else {
            ImageSize.ZERO
        }

    val imageFormat: ImageFileFormat
        get() = when (bounds.outMimeType) {
            "image/jpeg" -> ImageFileFormat.JPEG
            "image/png" -> ImageFileFormat.PNG
            "image/webp" -> ImageFileFormat.WEBP
            else -> ImageFileFormat.UNSUPPORTED
        }

    /**
     * The image scaled to fit into width x height or, when not [fitIntoBounds], to fill it; null
     * when it can't be read.
     */
    fun getBitmap(width: Int, height: Int, fitIntoBounds: Boolean): Bitmap? {
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // The sample is taken from the stored size, not the rotated one.
        val sample = Decoder.exactSample(bounds.outWidth, bounds.outHeight, width.toFloat(), height.toFloat(), fitIntoBounds)
        // inSampleSize is whole, and the decoder may round it down further. createScaledBitmap
        // then brings the bitmap to the exact size: a 4000x3000 image fitted into 1000x1000 gives
        // sample 4 and ends at 1000x750.
        val bitmap = decode(BitmapFactory.Options().apply { inSampleSize = sample.toInt() butMin 1 }) ?: return null
        return Bitmap.createScaledBitmap(
            bitmap,
            (bounds.outWidth / sample).roundToInt() butMin 1,
            (bounds.outHeight / sample).roundToInt() butMin 1,
            true
        )
    }
}
