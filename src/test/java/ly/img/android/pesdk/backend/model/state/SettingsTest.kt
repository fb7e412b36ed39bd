/*
 * Tests LoadSettings, CropMaskSettings and EditorLoadSettings through one StateHandler per test,
 * with a Recorder logging each event it receives. Tests set a source or a radius, then compare the
 * logged events, hasNonDefaults and a parcel copy. EditorLoadSettings loads a JPEG written with an
 * EXIF orientation, and also a file that isn't an image, to check sizes, format and the broken
 * state. The last test finds the handler through wrapped contexts.
 */
@file:Suppress("DEPRECATION")

package ly.img.android.pesdk.backend.model.state

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.parcelled
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    class Recorder {
        val events = mutableListOf<String>()

        /**
         * dispatch fills parameters with the handler's model of each parameter type, so settings
         * is the same model the test got from getStateModel.
         */
        @OnEvent(LoadSettings.Event.SOURCE)
        fun onSource(settings: LoadSettings) {
            events += "source ${settings.source}"
        }

        @OnEvent(CropMaskSettings.Event.RADIUS)
        fun onRadius(settings: CropMaskSettings) {
            events += "radius ${settings.radius}"
        }

        /**
         * The three legacy methods take no parameters, so dispatching them never makes an
         * EditorLoadSettings model.
         */
        @OnEvent(EditorLoadSettings.Event.SOURCE_IMAGE)
        fun onLegacySource() {
            events += "legacy source"
        }

        @OnEvent(EditorLoadSettings.Event.SOURCE_IMAGE_INFO)
        fun onLegacySourceInfo() {
            events += "legacy info"
        }

        @OnEvent(EditorLoadSettings.Event.IMAGE_IS_BROKEN)
        fun onLegacyBroken() {
            events += "legacy broken"
        }
    }

    private lateinit var context: Context
    private lateinit var handler: StateHandler
    private val recorder = Recorder()

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        IMGLY.appContext = context
        handler = StateHandler(context)
        handler.registerSettingsEventListener(recorder)
    }

    /**
     * Writes a blank JPEG of the given stored size and sets its EXIF orientation tag, which the
     * loader is expected to apply.
     */
    private fun writeJpeg(width: Int, height: Int, orientation: Int): File {
        val file = File(context.cacheDir, "source.jpg")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return file
    }

    @Test
    fun loadSettingsDispatchesSourceChangesAndSurvivesAParcel() {
        val settings = handler.getStateModel(LoadSettings::class.java)
        val uri = Uri.parse("file:///images/photo.jpg")

        // Setting the same Uri a second time is expected to dispatch nothing, so only one event is
        // logged.
        settings.setSource(uri, false)
        settings.source = uri

        // No legacy entries appear here. StateHandler only learns legacy names when getStateModel
        // reads a model's Event class, and EditorLoadSettings is never requested in this test.
        assertEquals(listOf("source $uri"), recorder.events)
        assertFalse(settings.hasNonDefaults())
        val copy = parcelled(settings, LoadSettings.CREATOR)
        assertEquals(uri, copy.source)
        assertFalse(copy.isDeleteProtectedSource)
    }

    @Test
    fun cropMaskRadiusDispatchesMarksChangesAndSurvivesAParcel() {
        val settings = handler.getStateModel(CropMaskSettings::class.java)
        assertFalse(settings.hasNonDefaults())

        settings.radius = 12

        assertEquals(listOf("radius 12"), recorder.events)
        assertTrue(settings.hasNonDefaults())
        assertEquals(12, parcelled(settings, CropMaskSettings.CREATOR).radius)
    }

    @Test
    fun editorLoadSettingsReportsTheLoadedImage() {
        // A 40 x 20 image rotated 90 degrees is shown as 20 x 40. Its aspect is therefore 20 / 40
        // = 0.5, while the real size stays 40 x 20.
        val file = writeJpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90)
        val settings = handler.getStateModel(EditorLoadSettings::class.java)

        settings.setImageSourcePath(file.path, false)

        assertFalse(settings.isDeleteProtectedSource)
        assertEquals(Uri.fromFile(file), handler.getStateModel(LoadSettings::class.java).source)
        assertEquals(20, settings.sourceWidth)
        assertEquals(40, settings.sourceHeight)
        assertEquals(40, settings.realImageSourceWidth)
        assertEquals(20, settings.realImageSourceHeight)
        assertEquals(90, settings.sourceAngle)
        assertEquals(0.5, settings.imageAspect, 0.0)
        assertEquals(ImageFileFormat.JPEG, settings.imageFileFormat)
        assertTrue(settings.hasSize())
        assertFalse(settings.isSourceBroken)
        // The source event comes first, and the legacy events follow it.
        assertEquals(listOf("source ${Uri.fromFile(file)}", "legacy source", "legacy info"), recorder.events)

        // Checked against the real (stored) size, 40 x 20, not the shown one.
        assertFalse(settings.isRectOutsideTheRawImage(Rect(30, 0, 35, 5)))
        // Row 25 lies below the 20-pixel stored height, so this rect is outside.
        assertTrue(settings.isRectOutsideTheRawImage(Rect(0, 25, 5, 30)))
        assertTrue(settings.isRectOutsideTheRawImage(Rect(0, 0, 1, 5)))

        // 64 density-scaled pixels at density 2, for the source as for the fallback.
        assertEquals(128, settings.getPreviewImage().height)

        // Assigning imageSource directly is expected to set the delete-protected flag, which
        // setImageSourcePath(path, false) left off.
        settings.imageSource = Uri.fromFile(file)
        assertTrue(settings.isDeleteProtectedSource)
    }

    @Test
    fun editorLoadSettingsReportsABrokenSource() {
        val file = File(context.cacheDir, "broken.jpg").apply { writeText("not an image") }
        val settings = handler.getStateModel(EditorLoadSettings::class.java)

        settings.imageSource = Uri.fromFile(file)

        // A file that doesn't decode is expected to be marked broken, have no size and be
        // UNSUPPORTED. It also adds the legacy broken event and gets a 128 x 128 fallback preview.
        assertTrue(settings.isSourceBroken)
        assertFalse(settings.hasSize())
        assertEquals(ImageFileFormat.UNSUPPORTED, settings.imageFileFormat)
        // With no known size, even a 1 x 1 rect is not reported as outside.
        assertFalse(settings.isRectOutsideTheRawImage(Rect(0, 0, 1, 1)))
        assertEquals(listOf("source ${Uri.fromFile(file)}", "legacy source", "legacy info", "legacy broken"), recorder.events)
        val preview = settings.getPreviewImage()
        assertEquals(128, preview.width)
        assertEquals(128, preview.height)
    }

    @Test
    fun stateHandlerIsFoundThroughWrappingContexts() {
        // The lookup walks baseContext through two wrappers to the application context the handler
        // was made for. A wrapper with a null base ends the walk, and the lookup throws.
        assertSame(handler, StateHandler.findInViewContext(ContextWrapper(ContextWrapper(context))))
        assertThrows(IllegalStateException::class.java) { StateHandler.findInViewContext(ContextWrapper(null)) }
    }
}
