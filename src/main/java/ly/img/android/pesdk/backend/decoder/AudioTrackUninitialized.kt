/*
 * A predicate that is true when the given AudioTrack's state is STATE_UNINITIALIZED.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.AudioTrack

internal class AudioTrackUninitialized : (AudioTrack) -> Boolean {
    override operator fun invoke(audioTrack: AudioTrack): Boolean {
        return audioTrack.state == AudioTrack.STATE_UNINITIALIZED
    }
}
