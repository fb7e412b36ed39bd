/*
 * Gives index-based access to a MediaCodec's input buffers: on API 21 and up each lookup asks the
 * codec, while older levels read an array fetched once at construction.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec
import android.os.Build
import android.support.annotation.RequiresApi
import java.nio.ByteBuffer

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class InputBufferCompat(
  var currentDecoder: MediaCodec
) {

  /**
   * Filled only below API 21, so the non-null assertion in get is reached only when this array
   * exists.
   */
  private val decoderInputBuffers: Array<ByteBuffer>? =
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) currentDecoder.inputBuffers else null

  @Suppress("MemberVisibilityCanBePrivate")
  operator fun get(index: Int) = if (index >= 0) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      currentDecoder.getInputBuffer(index)
    } else {
      decoderInputBuffers!![index]
    }
  } else null
}
