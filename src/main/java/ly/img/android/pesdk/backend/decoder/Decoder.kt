package ly.img.android.pesdk.backend.decoder

import android.content.ContentResolver
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState

/**
 * Base of the decoders: a source (a resource, a Uri or none) that gives its size and bitmaps.
 */
abstract class Decoder private constructor(
    private val givenResources: Resources?,
    @JvmField protected val sourceType: SOURCE_TYPE?,
    @JvmField protected val resourceId: Int,
    private val uri: Uri?
) {
    /**
     * sourceType is null for a decoder made with the no-argument constructor.
     */
    enum class SOURCE_TYPE {
        RESOURCE,
        URI
    }

    constructor() : this(null, null, 0, null)

    constructor(resources: Resources?, resourceId: Int) : this(resources, SOURCE_TYPE.RESOURCE, resourceId, null)

    constructor(resources: Resources?, uri: Uri) : this(resources, SOURCE_TYPE.URI, 0, uri)

    /**
     * With no resources given, this falls back to the app's, which needs IMGLY.appContext to be
     * set.
     */
    val resources: Resources get() = givenResources ?: IMGLY.getAppResource()

    /**
     * Stays null until the first read of size, and again after invalidateSize().
     */
    private var decodedSize: ImageSize? = null

    /** The size of the source, decoded once until [invalidateSize]. */
    val size: ImageSize
        get() = decodedSize ?: decodeSize().also { decodedSize = it }

    protected abstract fun decodeSize(): ImageSize

    fun invalidateSize() {
        decodedSize = null
    }

    /**
     * Every sourceType other than RESOURCE opens the Uri, and that includes null. The uri must be
     * set, and the resolver must return a stream, or the !! throws a NullPointerException.
     */
    fun getInputStream(): InputStream = when (sourceType) {
        SOURCE_TYPE.RESOURCE -> resources.openRawResource(resourceId)
        else -> IMGLY.appContext.contentResolver.openInputStream(uri!!)!!
    }

    open fun isVector(): Boolean = false

    /**
     * The factor that the size is divided by to fit inside width x height or, when not
     * [fitIntoBounds], to fill it.
     */
    fun calculateExactSample(width: Float, height: Float, fitIntoBounds: Boolean): Float =
        exactSample(size.width, size.height, width, height, fitIntoBounds)

    fun calculateExactSample(width: Int, height: Int, fitIntoBounds: Boolean): Float =
        calculateExactSample(width.toFloat(), height.toFloat(), fitIntoBounds)

    abstract fun getBitmap(width: Int, height: Int, fitIntoBounds: Boolean, state: DrawableState?): Bitmap?

    abstract fun getBitmap(bounds: RectF, region: RectF): Bitmap?

    abstract fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap?

    abstract fun getDrawable(): Drawable?

    open fun recycle() {}

    open fun isStateful(): Boolean = false

    open fun getStateList(): Array<DrawableState>? = null

    companion object {
        /**
         * The factor that sourceWidth x sourceHeight is divided by to fit inside width x height
         * (the larger ratio) or, when not [fitIntoBounds], to fill it (the smaller).
         */
        internal fun exactSample(sourceWidth: Int, sourceHeight: Int, width: Float, height: Float, fitIntoBounds: Boolean): Float {
            // Example: a 4000x3000 source into 1000x1000 gives ratios 4 and 3. Fitting takes 4,
            // giving 1000x750; filling takes 3, giving 1333x1000. A zero target side gives an
            // infinite ratio.
            val widthRatio = sourceWidth / width
            val heightRatio = sourceHeight / height
            return if (fitIntoBounds) max(widthRatio, heightRatio) else min(widthRatio, heightRatio)
        }

        /**
         * The android.resource:// Uri of a resource.
         */
        @JvmStatic
        fun resourceToUri(resources: Resources?, resourceId: Int): Uri {
            // The Uri names the resource by its package, type and entry name, not by its numeric
            // id.
            val res = resources ?: IMGLY.getAppResource()
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(resourceId))
                .appendPath(res.getResourceTypeName(resourceId))
                .appendPath(res.getResourceEntryName(resourceId))
                .build()
        }
    }
}
