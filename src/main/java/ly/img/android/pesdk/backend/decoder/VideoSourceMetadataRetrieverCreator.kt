/*
 * Builds a MediaMetadataRetriever for a VideoSource on each call. It reads a raw resource or asset
 * through its file descriptor, and a URI through one of two setDataSource overloads. Other source
 * types return the retriever with no data source set.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaMetadataRetriever

import java.util.Locale

import ly.img.android.IMGLY
import ly.img.android.pesdk.utils.getAssetResourceFileDescriptor

internal class VideoSourceMetadataRetrieverCreator(private val source: VideoSource) : () -> MediaMetadataRetriever {
    override fun invoke(): MediaMetadataRetriever {
        val mediaMetadata = MediaMetadataRetriever()
        when (source.sourceType) {
            VideoSource.SOURCE_TYPE.RESOURCE -> {
                val fd = VideoSource.resources.openRawResourceFd(source.resourceId)
                mediaMetadata.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                fd.close()
            }
            VideoSource.SOURCE_TYPE.ASSET -> {
                source.uri?.let {
                    val fd = getAssetResourceFileDescriptor(it)
                    fd?.let { _ ->
                        mediaMetadata.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                        fd.close()
                    }
                }
            }
            VideoSource.SOURCE_TYPE.URI -> {
                // The scheme is lower-cased with Locale.ROOT before the lookup, so "HTTP" matches
                // "http". Schemes listed in externalSchemes use the string-and-headers overload,
                // and all other schemes use the context overload, which passes no headers. The !!
                // throws when the uri or its scheme is null.
                if (VideoSource.externalSchemes.contains(source.uri?.scheme!!.toLowerCase(Locale.ROOT))) {
                    mediaMetadata.setDataSource(source.uri?.toString(), source.headers)
                } else {
                    mediaMetadata.setDataSource(IMGLY.appContext, source.uri!!)
                }
            }
            else -> {
            }
        }
        return mediaMetadata
    }
}
