package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.support.annotation.RawRes
import ly.img.android.IMGLY
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.isAssetUri

/**
 * Audio from a raw resource, an asset or a Uri: its extractor, with the first audio track
 * selected, and an [AudioTrack] to play it.
 */
class AudioSource private constructor(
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
     * Stays -1 until a track is chosen. trackFormat, sampleRate and channelMode need a valid
     * index.
     */
    var audioTrackIndex = -1

    /**
     * The extractor is made on the first read of mediaExtractor.
     */
    private val extractorReference = SingletonReference(initializer = AudioSourceExtractorCreator(this))

    val mediaExtractor: MediaExtractor get() = extractorReference.value

    private val audioTrackReference = SingletonReference(AudioTrackUninitialized(), AudioTrackCreator(this))

    /** Made again when the last one failed to initialize. */
    val audioTrack: AudioTrack get() = audioTrackReference.value

    /**
     * The format is fetched from the extractor anew on each access.
     */
    private val trackFormat: MediaFormat get() = mediaExtractor.getTrackFormat(audioTrackIndex)

    val sampleRate: Int get() = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)

    /**
     * Only a channel count of 1 maps to mono. Any other count, including more than two, plays as
     * stereo.
     */
    val channelMode: Int
        get() = if (trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO

    /**
     * The index of the first audio track, -1 when there is none.
     */
    fun findFirstAudioTrack(extractor: MediaExtractor): Int = findFirstTrack(extractor, "audio/")

    companion object {
        val resources: Resources get() = IMGLY.getAppResource()

        @JvmStatic
        fun create(@RawRes resourceId: Int) = AudioSource(SOURCE_TYPE.RESOURCE, resourceId = resourceId)

        // isAssetUri decides between ASSET and URI. The headers are stored for either kind.
        @JvmStatic
        @JvmOverloads
        fun create(uri: Uri, headers: Map<String, String>? = null) =
            AudioSource(if (isAssetUri(uri)) SOURCE_TYPE.ASSET else SOURCE_TYPE.URI, uri = uri, headers = headers)
    }
}
