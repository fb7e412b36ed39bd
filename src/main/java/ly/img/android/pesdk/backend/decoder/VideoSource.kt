package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.support.annotation.RawRes
import ly.img.android.IMGLY
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.isAssetUri

/**
 * Video from a raw resource, an asset or a Uri: its extractor, with the first video track
 * selected, and its metadata retriever.
 */
class VideoSource private constructor(
    val sourceType: SOURCE_TYPE,
    @RawRes val resourceId: Int = 0,
    val uri: Uri? = null,
    val headers: Map<String, String>? = null
) {
    /**
     * RESOURCE reads resourceId; ASSET and URI read uri.
     */
    enum class SOURCE_TYPE {
        RESOURCE,
        ASSET,
        URI
    }

    /**
     * Stays -1 until a video track is chosen.
     */
    var videoTrackIndex = -1

    private val extractorReference = SingletonReference(initializer = VideoSourceExtractorCreator(this))

    val mediaExtractor: MediaExtractor get() = extractorReference.value

    /**
     * The retriever is made on the first read of metadataRetriever.
     */
    private val metadataRetrieverReference = SingletonReference(initializer = VideoSourceMetadataRetrieverCreator(this))

    val metadataRetriever: MediaMetadataRetriever get() = metadataRetrieverReference.value

    /**
     * The index of the first video track, -1 when there is none.
     */
    fun findFirstVideoTrack(extractor: MediaExtractor): Int = findFirstTrack(extractor, "video/")

    companion object {
        val resources: Resources get() = IMGLY.getAppResource()

        /** Uri schemes that the metadata retriever reads as a string, with the request headers. */
        val externalSchemes = setOf("http", "https")

        @JvmStatic
        fun create(@RawRes resourceId: Int) = VideoSource(SOURCE_TYPE.RESOURCE, resourceId = resourceId)

        // isAssetUri decides between ASSET and URI. The headers are stored for either kind.
        @JvmStatic
        @JvmOverloads
        fun create(uri: Uri, headers: Map<String, String>? = null) =
            VideoSource(if (isAssetUri(uri)) SOURCE_TYPE.ASSET else SOURCE_TYPE.URI, uri = uri, headers = headers)
    }
}
