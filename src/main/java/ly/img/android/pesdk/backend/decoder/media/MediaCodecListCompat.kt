/*
 * Looks up the device's media codecs by index on any API level. From API 21 the regular-codec list
 * is read once and its array cached, so codecCount and get both answer from that snapshot. Below
 * API 21 each call goes to MediaCodecList's static methods instead.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.support.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
object MediaCodecListCompat {

  private val mediaCodecList: MediaCodecList by lazy {
    when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> MediaCodecList(MediaCodecList.REGULAR_CODECS)
      else -> throw RuntimeException("Use MediaCodecList.getCodecInfos() is not supported prior API 21")
    }
  }

  /**
   * Both lazy values throw below API 21, so only the Lollipop branches may touch them.
   */
  private val mediaCodecCache: Array<MediaCodecInfo> by lazy {
    when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> mediaCodecList.codecInfos
      else -> throw RuntimeException("Use MediaCodecList.getCodecInfos() is not supported prior API 21")
    }
  }


  val codecCount: Int by lazy {
    when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> mediaCodecCache.size
      else -> MediaCodecList.getCodecCount()
    }
  }

  /**
   * Index must lie in 0 until codecCount; the count and the lookup take the same branch for a
   * given API level.
   */
  operator fun get(index: Int): MediaCodecInfo = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> mediaCodecCache[index]
    else -> MediaCodecList.getCodecInfoAt(index)
  }

}
