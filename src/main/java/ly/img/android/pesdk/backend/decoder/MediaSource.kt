package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaFormat

import java.nio.ByteBuffer

/**
 * Supplies encoded samples or decoded raw frames from one media stream.
 */
interface MediaSource {

    /**
     * Returns the format for this SampleGenerator
     */
    fun getFormat(): MediaFormat

    /**
     * Create a [ByteBuffer]
     */
    fun createSampleBuffer(): ByteBuffer

    /**
     * Pull the current sample data into the Buffer and get it as [MediaCodec.BufferInfo]
     */
    fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo)

    /**
     * Pull the next raw frame data and pass it with its [MediaCodec.BufferInfo] to [onFrameReached].
     */
    fun pullNextRawData(onFrameReached: (MediaCodec.BufferInfo, ByteArray) -> Unit): Boolean
}
