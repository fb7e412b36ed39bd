/*
 * Runs the usage example as a Robolectric test that asserts nothing and only prints. It makes a
 * StateHandler for the application context and writes a blank 640 x 480 PNG to the cache
 * directory. It then points EditorLoadSettings at that file and prints the size and format read
 * back. Last, it decodes the Banner class through CanvasDecoder and prints the size of the
 * resulting bitmap.
 */
@file:Suppress("DEPRECATION")

package ly.img.android.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoder
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.EditorLoadSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example, run in the Robolectric host: `mvn -B -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /** A drawable painted on a Canvas: a green 300 x 150 area. */
    class Banner(context: Context) : CanvasDecoderDrawable(context) {
        override fun calculateSize() = ImageSize(300, 150)

        override fun draw(canvas: Canvas) {
            canvas.drawColor(Color.GREEN)
        }
    }

    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        IMGLY.appContext = context
        // Only the handler held here is used; constructing it also files it in StateHandler's weak
        // per-context map.
        val stateHandler = StateHandler(context)

        val image = File(context.cacheDir, "example.png")
        image.outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val loadSettings = stateHandler.getStateModel(EditorLoadSettings::class.java)
        loadSettings.imageSource = Uri.fromFile(image)
        println("Source image: ${loadSettings.sourceWidth} x ${loadSettings.sourceHeight}, ${loadSettings.imageFileFormat}")

        // DecoderTest shows the fitting rule for this call: 100 x 200 asked into 50 x 50 comes
        // back as 25 x 50. The !! fails the run when no bitmap is returned.
        val bitmap = CanvasDecoder(context, Banner::class.java).getBitmap(100, 100, true, null)!!
        println("Decoded banner: ${bitmap.width} x ${bitmap.height}")
    }
}
