/*
 * Builds a MediaExtractor for a VideoSource each time it is invoked. It reads from a raw resource
 * or an asset through a file descriptor, or from a URI through the app context with the source's
 * headers. It then stores the first video track's index on the source and selects it before
 * returning the extractor.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor

import ly.img.android.IMGLY
import ly.img.android.pesdk.utils.getAssetResourceFileDescriptor

internal class VideoSourceExtractorCreator(private val source: VideoSource) : () -> MediaExtractor {
    override fun invoke(): MediaExtractor {
        val mediaExtractor = MediaExtractor()

        when (source.sourceType) {
            VideoSource.SOURCE_TYPE.RESOURCE -> {
                val fd = VideoSource.resources.openRawResourceFd(source.resourceId)
                mediaExtractor.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                fd.close()
            }
            VideoSource.SOURCE_TYPE.ASSET -> {
                source.uri?.let {
                    val fd = getAssetResourceFileDescriptor(it)
                    fd?.let { _ ->
                        mediaExtractor.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                        fd.close()
                    }
                }
            }
            // The !! throws if a URI-type source has no uri.
            VideoSource.SOURCE_TYPE.URI -> mediaExtractor.setDataSource(IMGLY.appContext, source.uri!!, source.headers)
            else -> {
            }
        }

        // This overwrites videoTrackIndex on the shared source with every new extractor.
        source.videoTrackIndex = source.findFirstVideoTrack(mediaExtractor)
        mediaExtractor.selectTrack(source.videoTrackIndex)

        return mediaExtractor
    }
}
