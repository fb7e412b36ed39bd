package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat

/**
 * The index of the first track whose MIME type starts with [mimePrefix], -1 when there is none.
 */
internal fun findFirstTrack(extractor: MediaExtractor, mimePrefix: String): Int = (0 until extractor.trackCount).firstOrNull {
    // A track without a MIME string is skipped. With several matches, the lowest index wins.
    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true
} ?: -1
