package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.File
import kotlin.math.roundToInt
import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.annotations.LegacyEvent
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * Set up editor settings.
 */
@Deprecated("Please use LoadSettings instead")
open class EditorLoadSettings: ImglySettings {
    object Event {
        /**
         * Is send when the image source Uri changes.
         */
        @LegacyEvent(original = "LoadSettings.SOURCE")
        const val SOURCE_IMAGE = "EditorLoadSettings_SOURCE_IMAGE"

        /**
         * Is send when the image source info was updated.
         */
        @LegacyEvent(original = "LoadState.SOURCE_INFO")
        const val SOURCE_IMAGE_INFO = "EditorLoadSettings_SOURCE_IMAGE_INFO"

        /**
         * Send when the a problem with the requested image source occurred.
         */
        @LegacyEvent(original = "LoadState.IMAGE_IS_BROKEN")
        const val IMAGE_IS_BROKEN = "EditorLoadSettings_IMAGE_IS_BROKEN"
    }


    /**
     * Both delegates are resolved from the state handler, so this class holds no own source state
     * and only forwards to LoadSettings and LoadState.
     */
    private val settings: LoadSettings by stateHandlerResolve()

    private val state: LoadState by stateHandlerResolve()

    /**
     * The source where the editor is going to load the image from.
     * Setting it also marks the source as delete protected.
     */
    public var imageSource: Uri?
        get() = settings.source
        set(value) {
            // Setting the source through this property always sets delete protection back to true,
            // whatever it was before.
            settings.source = value
            isDeleteProtectedSource = true
        }

    /**
     * Describes the final image format.
     *
     * @return the format of the final image
     */
    public val imageFileFormat: ImageFileFormat
        get() = state.imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED

    /**
     * @return the angle of the Source Image
     */
    public val sourceAngle: Int
        get() = state.sourceSize.rotation

    /**
     * @return Aspect ration from Width / Height of the source image
     */
    public val imageAspect: Double
        get() = state.sourceSize.aspect

    public val realImageSourceWidth: Int
        get() = state.sourceSize.realWidth

    public val realImageSourceHeight: Int
        get() = state.sourceSize.realHeight

    public val sourceHeight: Int
        get() = state.sourceSize.height

    public val sourceWidth: Int
        get() = state.sourceSize.width

    public val isSourceBroken: Boolean
        get() = state.sourceType == LoadState.SourceType.BROKEN

    public var isDeleteProtectedSource: Boolean
        get() = settings.isDeleteProtectedSource
        set(value) {
            settings.isDeleteProtectedSource = value
        }

    /**
     * Sets the image source to the specified path.
     *
     * @param imagePath image source
     * @return the given [EditorLoadSettings] instance
     */
    @Deprecated(
        message = "",
        replaceWith = ReplaceWith("setImageSourcePath(imagePath, true)")
    )
    /**
     * Delegates with delete protection on, matching the imageSource setter.
     */
    public fun setImageSourcePath(imagePath: String): EditorLoadSettings {
        return setImageSourcePath(imagePath, true)
    }

    /**
     * @return a preview bitmap of the source image.
     */
    @Deprecated(
        message = "This method is removed without replacement"
    )
    public fun getPreviewImage(): Bitmap {
        return getPreviewImage(DEFAULT_IMAGE_SOURCE)
    }


    public fun getPreviewImage(fallback: ImageSource): Bitmap {
        val resources = PESDK.getAppResource()
        // Density-scaled pixel size of the preview, e.g. 128 at density 2.0.
        val size = (PREVIEW_RESOLUTION_IN_DPI * resources.displayMetrics.density).roundToInt()

        // The current source and the fallback are both decoded at that size; a copy of the empty
        // bitmap is the last resort so a Bitmap is always returned.
        return state.imageSource?.getBitmap(size, size, false)
            ?: fallback.getBitmap(size, size, false)
            ?: BitmapFactoryUtils.NOTHING_BITMAP.copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * Sets the image source to the specified path.
     *
     * @param imagePath             image source
     * @param deleteProtectedSource the delete protection flag of the source
     * @return the given [EditorLoadSettings] instance
     */
    @Deprecated(
        message = "use setImageSource instead",
        replaceWith = ReplaceWith("setImageSource(Uri.fromFile(File(imagePath)), deleteProtectedSource)", "android.net.Uri", "java.io.File")
    )
    public fun setImageSourcePath(imagePath: String, deleteProtectedSource: Boolean): EditorLoadSettings {
        // The path is wrapped as a file Uri, so it must be a local file path, not a content Uri.
        return setImageSource(Uri.fromFile(File(imagePath)), deleteProtectedSource)
    }

    /**
     * Set the source for the editor with [Uri] and defines if the source is allowed to
     * be removed.
     *
     * @param imagePath             the uri / path of the image source
     * @param deleteProtectedSource the delete protection flag of the source
     * @return the given [EditorLoadSettings] instance
     */
    @Suppress("unused")
    public fun setImageSource(imagePath: Uri, deleteProtectedSource: Boolean): EditorLoadSettings {
        return setSource(imagePath, deleteProtectedSource)
    }

    /**
     * Set the source for the editor with [Uri] and defines if the source is allowed to
     * be removed.
     *
     * @param source                the uri / path of the image source
     * @param deleteProtectedSource the delete protection flag of the source
     * @return the given [EditorLoadSettings] instance
     */
    private fun setSource(source: Uri, deleteProtectedSource: Boolean = true): EditorLoadSettings {
        // Forwards to LoadSettings, which emits its SOURCE event when the Uri changes.
        settings.setSource(source, deleteProtectedSource)
        return this
    }

    @Suppress("MemberVisibilityCanBePrivate")
    public fun isRectOutsideTheRawImage(chunkRect: Rect): Boolean {
        return when {
            // A broken source never counts as outside, since its real size cannot be trusted for
            // the checks below.
            isSourceBroken -> false
            // Chunks narrower or shorter than 2 pixels are treated as outside, so they are skipped
            // rather than decoded.
            chunkRect.width() < 2 -> true
            chunkRect.height() < 2 -> true
            // Edges are compared against the real source size; a rect touching only at the
            // boundary, e.g. left equal to the real width, is outside.
            chunkRect.right <= 0 -> true
            chunkRect.bottom <= 0 -> true
            chunkRect.left >= realImageSourceWidth -> true
            chunkRect.top >= realImageSourceHeight -> true
            else -> false
        }
    }

    @Suppress("unused")
    fun hasSize(): Boolean {
        // False until the source size in LoadState has been filled in.
        return !state.sourceSize.isZero()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Always false, so these settings are never reported as changed from their defaults.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }

    constructor() {
        /* Nothing here */
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        /* Nothing here */
    }

    companion object {
        /**
         * Required field for a class to be parcelable.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EditorLoadSettings> = object : Parcelable.Creator<EditorLoadSettings> {
            override fun createFromParcel(parcel: Parcel): EditorLoadSettings {
                return EditorLoadSettings(parcel)
            }

            override fun newArray(size: Int): Array<EditorLoadSettings?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Preview resolution in DPI, 64 by default.
         */
        @JvmField
        var PREVIEW_RESOLUTION_IN_DPI: Int = 64

        /**
         * Default image for load settings
         */
        private val DEFAULT_IMAGE_SOURCE = ImageSource.create(R.drawable.imgly_filter_preview_photo)
    }
}
