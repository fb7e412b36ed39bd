/*
 * Builds a MediaExtractor for an AudioSource each time it is invoked. It reads from a raw resource
 * or an asset through a file descriptor, or from a URI with the source's headers. It then records
 * the first audio track's index on the source and selects that track, so the caller gets an
 * extractor already set to it.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor

import ly.img.android.IMGLY
import ly.img.android.pesdk.utils.getAssetResourceFileDescriptor

internal class AudioSourceExtractorCreator(private val source: AudioSource) : () -> MediaExtractor {
    override fun invoke(): MediaExtractor {
        val audioMediaExtractor = MediaExtractor()
        when (source.sourceType) {
            AudioSource.SOURCE_TYPE.RESOURCE -> {
                val fd = AudioSource.resources.openRawResourceFd(source.resourceId)
                audioMediaExtractor.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                fd.close()
            }
            AudioSource.SOURCE_TYPE.ASSET -> {
                source.uri?.let {
                    val fd = getAssetResourceFileDescriptor(it)
                    fd?.let { _ ->
                        audioMediaExtractor.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                        fd.close()
                    }
                }
            }
            AudioSource.SOURCE_TYPE.URI -> audioMediaExtractor.setDataSource(IMGLY.appContext, source.uri!!, source.headers)
            else -> {
            }
        }

        // This overwrites audioTrackIndex on the shared source every time an extractor is created.
        source.audioTrackIndex = source.findFirstAudioTrack(audioMediaExtractor)
        audioMediaExtractor.selectTrack(source.audioTrackIndex)

        return audioMediaExtractor
    }
}
