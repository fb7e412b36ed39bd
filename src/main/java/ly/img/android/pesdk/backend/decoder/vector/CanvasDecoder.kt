/*
 * Renders a vector image by creating an instance of a supplied CanvasDecoderDrawable subclass and
 * drawing it onto newly allocated ARGB_8888 bitmaps. The instance is built lazily through a
 * SingletonReference, preferring a Context constructor, then a no-argument one, and otherwise an
 * error-message drawable. decodeSize reports that instance's size. Each getBitmap overload reduces
 * its arguments to an optional slice plus a sample factor for drawAsBitmap. invalidate discards
 * the instance so the next read rebuilds it.
 */
package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.annotation.Keep
import android.support.annotation.WorkerThread
import android.text.TextPaint
import android.util.Log
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.roundToInt
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.Trace

@Keep
open class CanvasDecoder(context: Context, drawClass: Class<out CanvasDecoderDrawable>) : Decoder() {
  private var drawClass: Class<out CanvasDecoderDrawable> = drawClass
  /**
   * Held weakly, so this decoder does not keep the context alive; if it has been collected, the
   * constructor receives null.
   */
  private val contextValue = WeakReference(context)

  companion object {
    private val density = IMGLY.getAppResource().displayMetrics.density
    // Grows with density squared; for example, density 2 gives ceil(4096 * 4 * 2 * 2) = 65536.
    private val maxCacheSize: Int = (4096 * 4 * density * density).let { ceil(it).toInt() }
  }

  /**
   * Fallback drawn when drawClass cannot be instantiated: a 1024x1024 black square with three
   * centred white text lines.
   */
  private val brokenDrawable = object : CanvasDecoderDrawable() {

    override fun calculateSize(): ImageSize {
      return ImageSize(1024, 1024)
    }

    override fun draw(canvas: Canvas) {
      val textPaint = TextPaint()
      textPaint.color = Color.BLACK
      textPaint.textSize = 100f
      textPaint.textAlign = Paint.Align.CENTER

      canvas.drawRect(0f, 0f, 1024f, 1024f, textPaint)
      textPaint.color = Color.WHITE

      var linePos = 512f
      val fontMetrics = textPaint.fontMetrics
      val fontHeight = (fontMetrics.bottom - fontMetrics.top)
      // Starting 1.5 line heights above centre puts the baselines at 512 - 1.5h, 512 - 0.5h and
      // 512 + 0.5h, grouping the text around y = 512.
      linePos -= fontHeight * 1.5f

      canvas.drawText("Can't create Class", 512f, linePos, textPaint)
      linePos += fontHeight
      canvas.drawText("this could be a", 512f, linePos, textPaint)
      linePos += fontHeight
      canvas.drawText("Proguard/R8 Issue", 512f, linePos, textPaint)
    }
  }

  /**
   * Built on the first read of value and kept until forceDestroy; the caught failures below return
   * brokenDrawable instead of null.
   */
  private val drawInstance: SingletonReference<CanvasDecoderDrawable?> =
    SingletonReference {
      try {
        // A missing Context constructor throws NoSuchMethodException, which falls through to the
        // no-argument constructor.
        drawClass.getConstructor(Context::class.java).newInstance(contextValue.get())
      } catch (e: NoSuchMethodException) {
        try {
          drawClass.newInstance()
        } catch (e: InstantiationException) {
          Log.e(
            "FATAL EXCEPTION",
            "\n" + """
                    Can't create new ${drawClass.name}(context),
                    because you need a constructor with the context parameter only OR without any parameter.
                    If you have this constructor this could be a proguard issue.
                 """.trimIndent(),
            e
          )
          brokenDrawable
        }
      } catch (e: Exception) {
        // Any other failure of the first attempt, such as a constructor that throws, also yields
        // the fallback drawable.
        Log.e("FATAL EXCEPTION", "Can't create CanvasDecoder.Drawable instance, because", e)
        brokenDrawable
      }
    }

  /**
   * Makes the next drawInstance read build a new drawable; invalidateSize comes from the base
   * Decoder.
   */
  fun invalidate() {
    drawInstance.forceDestroy()
    invalidateSize()
  }

  override fun isVector(): Boolean = true

  @WorkerThread
  override fun decodeSize(): ImageSize {
    // On the UI thread it logs the stack and moves the size lookup to a new thread, blocking on
    // ThreadSync until that thread reports back; any exception gives ImageSize.ZERO.
    if (ThreadUtils.thisIsUiThread()) {
      Log.e("CanvasDrawable", "DecodeSize in mainThread not allowed\n${Trace.stackAll()}")
      return try {
        val mainJob = ThreadUtils.ThreadSync()
        mainJob.startJob()
        Thread(Runnable {
          mainJob.jobDone(drawInstance.value?.size ?: ImageSize.ZERO)
        }).start()
        mainJob.waitForJob() as ImageSize
      } catch (e: Exception) {
        e.printStackTrace()
        ImageSize.ZERO
      }
    }
    // A null drawable instance gives ImageSize.ZERO.
    return drawInstance.value?.size ?: ImageSize.ZERO
  }

  @WorkerThread
  override fun getBitmap(boundsWidth: Int, boundsHeight: Int, fitIntoBounds: Boolean, state: DrawableState?): Bitmap? {
    // Draws the whole image, downscaled by the factor calculateExactSample derives from the
    // requested bounds.
    val sampleFactor = calculateExactSample(boundsWidth, boundsHeight, true)
    return drawAsBitmap(sampleSize = sampleFactor)
  }

  @WorkerThread
  override fun getBitmap(bounds: RectF, region: RectF): Bitmap? {
    // The region is first mapped into slice coordinates; the MultiRect is recycled only after
    // drawAsBitmap has used it.
    val imageRegion = calculateImageSlice(bounds, region)
    val exactSample = calculateExactSample(bounds.width(), bounds.height(), true)
    val draw = drawAsBitmap(slice = imageRegion, sampleSize = exactSample)
    imageRegion.recycle()
    return draw
  }

  @WorkerThread
  override fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap? {
    // The integer sample size passes straight through as a float, so 2 gives a half-size bitmap of
    // the slice.
    return drawAsBitmap(slice, 1f * sampleSize)
  }

  @WorkerThread
  protected fun calculateImageSlice(bounds: RectF, region: RectF): MultiRect {
    val sampleFactor = calculateExactSample(bounds.width(), bounds.height(), true)

    // Calculate region slice
    return MultiRect.obtain(region).apply {
      // Moves the region so the bounds' top-left becomes the origin, then applies scaleSize with
      // the same factor the caller passes to drawAsBitmap.
      offset(-bounds.left, -bounds.top)
      scaleSize(sampleFactor)
    }
  }


  override fun getDrawable(): Drawable {
    // No Drawable form exists; callers get the generic missing-or-broken icon.
    Log.w("IMGLY", "getDrawable is not implemented for CanvasDecoder.")
    return BitmapDrawable(IMGLY.getAppResource(), BitmapFactoryUtils.missingOrBrokenIcon())
  }

  private fun drawAsBitmap(
    slice: MultiRect? = null,
    sampleSize: Float
  ): Bitmap? {
    val resultBitmap: Bitmap
    val canvas = if (slice != null) {
      // The bitmap size is the slice size (or the full size) divided by the sample factor and
      // rounded, then passed through butMin 1; for example, a 1000x300 slice at factor 4 gives
      // 250x75.
      val imageWidth = (slice.width() / sampleSize).roundToInt() butMin 1
      val imageHeight = (slice.height() / sampleSize).roundToInt() butMin 1

      resultBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)

      Canvas(resultBitmap).apply {
        // This translate comes before save and scale, so its offset is applied in bitmap pixels.
        translate(-slice.left, -slice.top)
      }
    } else {
      val imageWidth = (size.width / sampleSize).roundToInt() butMin 1
      val imageHeight = (size.height / sampleSize).roundToInt() butMin 1

      resultBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)

      Canvas(resultBitmap)
    }

    // Restoring in finally undoes the scale even if draw throws; the exception still propagates.
    canvas.save()
    try {

      // The drawable draws in its own size units, so scaling by 1/sampleSize fits it into the
      // smaller bitmap; sampleSize 4 draws at quarter scale.
      val scaleFact = 1f / sampleSize
      canvas.scale(scaleFact, scaleFact)

      drawInstance.value?.draw(canvas)

    } finally {
      canvas.restore()
    }

    // Detaches the bitmap from the canvas before returning it.
    canvas.setBitmap(null)
    return resultBitmap
  }


}
