/*
 * Creates a streaming 16-bit PCM AudioTrack on the music stream, using the source's sample rate
 * and channel mode and the minimum buffer size AudioTrack reports for those settings.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

internal class AudioTrackCreator(private val source: AudioSource) : () -> AudioTrack {
    @Suppress("DEPRECATION")
    override fun invoke(): AudioTrack {
        return AudioTrack(AudioManager.STREAM_MUSIC, source.sampleRate, source.channelMode, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(source.sampleRate, source.channelMode, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM)
    }
}
