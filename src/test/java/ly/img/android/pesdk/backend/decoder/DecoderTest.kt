/*
 * Exercises the vector decoders on Robolectric. CanvasDecoder builds a CanvasDecoderDrawable
 * subclass from its class; XmlDrawableDecoder renders an XML drawable resource. Each test decodes
 * whole images fitted into a size, and slices given by a MultiRect and a sample factor, then
 * checks sizes and the colours at the top and bottom of the centre column. Fallbacks, selector
 * states and a StateSource parcel copy are covered too.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import ly.img.android.IMGLY
import ly.img.android.R
import ly.img.android.parcelled
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoder
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable
import ly.img.android.pesdk.backend.decoder.vector.XmlDrawableDecoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DecoderTest {
    /** 100 x 200: red top half, blue bottom half. */
    class TwoColorDrawable(context: Context) : CanvasDecoderDrawable(context) {
        init {
            // Counts every instance made, so the test can tell when the decoder builds a new
            // drawable. The counter is static, so any test that reads it resets it first.
            created++
        }

        override fun calculateSize() = ImageSize(100, 200)

        override fun draw(canvas: Canvas) {
            val paint = Paint()
            paint.color = Color.RED
            canvas.drawRect(0f, 0f, 100f, 100f, paint)
            paint.color = Color.BLUE
            canvas.drawRect(0f, 100f, 100f, 200f, paint)
        }

        companion object {
            var created = 0
        }
    }

    /** No constructor that CanvasDecoder can call. */
    class UnmakeableDrawable(@Suppress("UNUSED_PARAMETER") name: String) : CanvasDecoderDrawable() {
        /**
         * The only constructor takes a String, which the test expects CanvasDecoder to be unable
         * to call.
         */
        override fun calculateSize() = ImageSize(1, 1)

        override fun draw(canvas: Canvas) {}
    }

    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        IMGLY.appContext = context
    }

    /**
     * Samples the centre column at the first and last row, so a two-colour image reads as its top
     * and bottom colours.
     */
    private fun assertTopAndBottom(bitmap: Bitmap, top: Int, bottom: Int) {
        assertEquals(top, bitmap.getPixel(bitmap.width / 2, 0))
        assertEquals(bottom, bitmap.getPixel(bitmap.width / 2, bitmap.height - 1))
    }

    @Test
    fun canvasDecoderDrawsItsDrawableWholeInARegionAndInASlice() {
        StateHandler(context)
        TwoColorDrawable.created = 0
        val decoder = CanvasDecoder(context, TwoColorDrawable::class.java)

        assertEquals(200, decoder.size.height)
        // Fitting 100 x 200 into 50 x 50 with the aspect kept scales by 0.25, giving 25 x 50.
        val whole = decoder.getBitmap(50, 50, true, null)!!
        assertEquals(25, whole.width)
        assertEquals(50, whole.height)
        assertTopAndBottom(whole, Color.RED, Color.BLUE)

        // A drawable taller than wide, drawn at half its size, fills bounds of 50 x 100.
        val bounds = RectF(0f, 0f, 50f, 100f)
        val region = decoder.getBitmap(bounds, RectF(bounds))!!
        assertEquals(50, region.width)
        assertEquals(100, region.height)
        assertTopAndBottom(region, Color.RED, Color.BLUE)

        // The top 100 x 100 square at sample 2 gives 50 x 50, and it lies wholly in the red half.
        val slice = decoder.getBitmap(MultiRect.obtain(RectF(0f, 0f, 100f, 100f)), 2)!!
        assertEquals(50, slice.width)
        assertTopAndBottom(slice, Color.RED, Color.RED)

        // The size and all three bitmaps came from one drawable. After invalidate, reading size
        // again is expected to make a second one.
        assertEquals(1, TwoColorDrawable.created)
        decoder.invalidate()
        assertEquals(100, decoder.size.width)
        assertEquals(2, TwoColorDrawable.created)
    }

    @Test
    fun canvasDecoderShowsANoticeForAClassItCannotMake() {
        val decoder = CanvasDecoder(context, UnmakeableDrawable::class.java)

        // For a class it can't make, the decoder is expected to report a width of 1024, to draw
        // black, and to hand out a BitmapDrawable icon with the checked centre colour.
        assertEquals(1024, decoder.size.width)
        assertEquals(Color.BLACK, decoder.getBitmap(1024, 1024, true, null)!!.getPixel(0, 0))
        val icon = (decoder.getDrawable() as BitmapDrawable).bitmap
        assertEquals(Color.rgb(210, 30, 30), icon.getPixel(icon.width / 2, icon.height / 2))
    }

    @Test
    fun xmlDrawableDecoderRendersAVectorWholeAndInASlice() {
        val decoder = XmlDrawableDecoder(context.resources, R.drawable.test_vector)

        // 10 x 20 dp at density 2
        assertEquals(20, decoder.size.width)
        assertEquals(40, decoder.size.height)
        // 20 x 40 fitted into 10 x 40 keeps the aspect, so the width limits it: a scale of 0.5
        // gives 10 x 20.
        val whole = decoder.getBitmap(10, 40, true, DrawableState.NORMAL)!!
        assertEquals(10, whole.width)
        assertEquals(20, whole.height)
        assertTopAndBottom(whole, Color.RED, Color.BLUE)

        // Rows 20 to 40 of the 20 x 40 image at sample 2 give 10 x 10 pixels, all of them blue.
        val bottomHalf = decoder.getBitmap(MultiRect.obtain(RectF(0f, 20f, 20f, 40f)), 2)!!
        assertEquals(10, bottomHalf.height)
        assertTopAndBottom(bottomHalf, Color.BLUE, Color.BLUE)
        assertFalse(decoder.isStateful())

        // The drawable is expected to be cached until recycle, after which a new one is made.
        val drawable = decoder.getDrawable()
        assertSame(drawable, decoder.getDrawable())
        decoder.recycle()
        assertNotSame(drawable, decoder.getDrawable())
    }

    @Test
    fun xmlDrawableDecoderMergesStatesThatLookAlike() {
        val decoder = XmlDrawableDecoder(context.resources, R.drawable.test_state_list)

        assertTrue(decoder.isStateful())
        // Enabled and enabled-pressed show the same item; only the longer state stays.
        assertEquals(setOf(DrawableState.EMPTY_STATE_SET, DrawableState.PRESSED), decoder.getStateList()!!.toSet())
    }

    @Test
    fun xmlDrawableDecoderFallsBackOrFailsWithoutHoldingItsLock() {
        // A selector that can't be inflated is expected to fall back to a BitmapDrawable instead
        // of throwing.
        val broken = XmlDrawableDecoder(context.resources, R.drawable.test_broken_selector)
        assertTrue(broken.getDrawable() is BitmapDrawable)

        // The id is expected to name no resource, so each call throws. The second call runs on
        // another thread, and a 10 s join with no exception recorded there would mean the
        // decoder's lock stayed held after the first failure.
        val missing = XmlDrawableDecoder(context.resources, 0x7f0affff)
        assertThrows(Resources.NotFoundException::class.java) { missing.getDrawable() }
        var failure: Throwable? = null
        val other = thread(isDaemon = true) { failure = runCatching { missing.getDrawable() }.exceptionOrNull() }
        other.join(10000)
        assertTrue(failure is Resources.NotFoundException)
    }

    @Test
    fun stateSourceSurvivesAParcel() {
        val source = StateSource(DrawableState.PRESSED, context.resources, R.drawable.test_vector)

        val copy = parcelled(source, StateSource.CREATOR)

        // The copy is expected to carry a Uri built from the package, resource type and entry name
        // rather than the numeric id.
        assertEquals("android.resource://ly.img.android/drawable/test_vector", copy.uri.toString())
        assertEquals(DrawableState.PRESSED, copy.drawableState)
    }
}
