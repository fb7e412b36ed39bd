/*
 * Gives index-based access to a MediaCodec's output buffers: API 21 and up asks the codec on every
 * call, while older levels read a cached array that refresh reloads from the codec.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec
import android.os.Build
import android.support.annotation.RequiresApi
import java.nio.ByteBuffer

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class OutputBufferCompat(
  private val decoder: MediaCodec
) {

  private var decoderOutputBuffers: Array<ByteBuffer>? =
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) decoder.outputBuffers else null

  @Suppress("MemberVisibilityCanBePrivate")
  operator fun get(index: Int) = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> decoder.getOutputBuffer(index)
    else -> decoderOutputBuffers!![index]
  }

  /**
   * Only acts below API 21; call it after the codec reports changed output buffers, or get keeps
   * reading the old array.
   */
  fun refresh() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      decoderOutputBuffers = decoder.outputBuffers
    }
  }

}
