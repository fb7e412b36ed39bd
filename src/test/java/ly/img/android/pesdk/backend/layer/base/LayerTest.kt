/*
 * Tests the layer base classes on Robolectric, with one StateHandler and its EditorShowState per
 * test. TestLayer and TestBackdropLayer count the hooks the base classes call during GL setup,
 * drawing and rebinding. Redraws counts the preview and UI overlay events that layers dispatch.
 * The tests cover attach and detach registration, render requests merged until the main looper
 * idles, and how often setup reruns after failure, reboundAll and releaseAll.
 */
package ly.img.android.pesdk.backend.layer.base

import android.content.Context
import android.graphics.Matrix
import android.os.Looper
import android.view.View
import ly.img.android.IMGLY
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LayerTest {
    class TestLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {
        var failSetup = false
        var drawIncomplete = false
        var initCalls = 0
        var setupCalls = 0
        var afterSetupCalls = 0
        var reboundCalls = 0
        val drawnPrograms = mutableListOf<String>()

        /**
         * The expected drawn names show that this value is rebuilt after GL objects are rebound or
         * released, not on every draw.
         */
        private val program by SetupInit { "program ${++initCalls}" }

        /**
         * Public views of GlLayer's protected state, for the assertions.
         */
        val enabled get() = isEnabled
        val headless get() = isHeadlessRenderer
        val transformation: Matrix get() = imageToScreenUITransformation

        fun drawUi(value: Boolean) {
            willDrawUi = value
        }

        override fun glSetup(): Boolean {
            setupCalls++
            return !failSetup
        }

        /** Not marked @OnEvent: the event still reaches it through the method it overrides. */
        override fun onWorldTransformationChanged(showState: EditorShowState) {
            super.onWorldTransformationChanged(showState)
        }

        override fun afterGlSetupDone() {
            afterSetupCalls++
        }

        override fun onRebound() {
            reboundCalls++
        }

        override fun onDrawLayer(requested: Requested) {
            drawnPrograms += program
            // Marks the draw incomplete, which the test expects to make glDrawLayer return false.
            if (drawIncomplete) flagAsIncomplete()
        }
    }

    class TestBackdropLayer(stateHandler: StateHandler) : GlBackdropLayer(stateHandler) {
        var setupCalls = 0
        var drawCalls = 0

        override fun needBackdrop() = true

        override fun glSetup(): Boolean {
            setupCalls++
            return super.glSetup()
        }

        override fun onDrawLayer(requested: Requested, backgroundTexture: GlTexture?) {
            drawCalls++
        }
    }

    class Redraws {
        var preview = 0
        var uiOverlay = 0

        @OnEvent(EditorShowState.Event.PREVIEW_DIRTY)
        fun onPreviewDirty() {
            preview++
        }

        @OnEvent(EditorShowState.Event.UI_OVERLAY_INVALID)
        fun onUiOverlayInvalid() {
            uiOverlay++
        }
    }

    private lateinit var context: Context
    private lateinit var handler: StateHandler
    private lateinit var showState: EditorShowState

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        IMGLY.appContext = context
        handler = StateHandler(context)
        showState = handler.getStateModel(EditorShowState::class.java)
    }

    /**
     * Matrix equality compares values, so a fresh scale matrix can be checked against the layer's
     * transformation.
     */
    private fun scale(factor: Float) = Matrix().apply { setScale(factor, factor) }

    @Test
    fun attachingRegistersTheLayerForEventsAndUiDrawingUntilDetached() {
        val layer = TestLayer(handler)
        layer.drawUi(true)

        // Attaching a second time returns false, and the layer joins uiDrawers because drawUi is
        // true.
        assertTrue(layer.onAttached())
        assertFalse(layer.onAttached())
        assertEquals(setOf(layer), showState.uiDrawers)
        showState.setWorldTransformation(scale(2f))
        assertEquals(scale(2f), layer.transformation)
        // Switching drawUi off is expected to drop the layer from uiDrawers at once, without
        // detaching it.
        layer.drawUi(false)
        assertTrue(showState.uiDrawers.isEmpty())
        layer.drawUi(true)

        assertTrue(layer.onDetached())
        assertFalse(layer.onDetached())
        assertTrue(showState.uiDrawers.isEmpty())
        // After detaching, world transformation changes no longer reach the layer, so it keeps the
        // scale 2 matrix.
        showState.setWorldTransformation(scale(3f))
        assertEquals(scale(2f), layer.transformation)
    }

    @Test
    fun rendersAreMergedUntilTheMainThreadRuns() {
        val redraws = Redraws()
        handler.registerSettingsEventListener(redraws)
        val layer = TestLayer(handler)
        layer.drawUi(true)

        layer.onActivated()
        // Two renders give one preview event at once and one more when the looper idles. A second
        // idle adds none, so repeated requests merge.
        layer.render()
        layer.render()

        assertTrue(layer.enabled)
        assertEquals(1, redraws.preview)
        assertEquals(1, redraws.uiOverlay)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, redraws.preview)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, redraws.preview)
        // Deactivating dispatches one further preview event, which makes 3.
        layer.onDeactivated()
        assertFalse(layer.enabled)
        assertEquals(3, redraws.preview)

        // A layer is headless until showState has a preview display, so the layer made after
        // setting one is not.
        assertTrue(layer.headless)
        showState.currentPreviewDisplay = View(context)
        assertFalse(TestLayer(handler).headless)
    }

    @Test
    fun glLayerSetsUpUntilItSucceedsAndAgainAfterTheContextIsLost() {
        val layer = TestLayer(handler)
        layer.failSetup = true

        // The failed attempt is setup call 1 and the success is call 2. afterGlSetupDone therefore
        // runs once, and program 1 serves both draws.
        assertFalse(layer.glDrawLayer(Requested()))
        layer.failSetup = false
        assertTrue(layer.glDrawLayer(Requested()))
        assertTrue(layer.glDrawLayer(Requested()))
        assertEquals(2, layer.setupCalls)
        assertEquals(1, layer.afterSetupCalls)
        assertEquals(listOf("program 1", "program 1"), layer.drawnPrograms)

        layer.drawIncomplete = true
        assertFalse(layer.glDrawLayer(Requested()))
        layer.drawIncomplete = false

        // reboundAll calls onRebound and causes one more setup before the next draw, making 3
        // setups and program 2. releaseAll forces another, bringing the totals to 4 setups, 3
        // completions and program 3.
        GlObject.reboundAll()
        assertEquals(1, layer.reboundCalls)
        assertTrue(layer.glDrawLayer(Requested()))
        GlObject.releaseAll()
        assertTrue(layer.glDrawLayer(Requested()))
        assertEquals(4, layer.setupCalls)
        assertEquals(3, layer.afterSetupCalls)
        assertEquals("program 3", layer.drawnPrograms.last())
    }

    @Test
    fun backdropLayerDrawsTheTextureOnlyInCanvasMode16() {
        val layer = TestBackdropLayer(handler)
        val texture = GlTexture()

        // In the default canvas mode the given texture keeps handle 0. In mode 16 a null texture
        // is accepted, and a real one gets a non-zero handle.
        assertTrue(layer.glDrawLayer(Requested(), texture))
        assertEquals(0, texture.textureHandle)
        showState.canvasMode = 16
        assertTrue(layer.glDrawLayer(Requested(), null))
        assertEquals(0, texture.textureHandle)
        assertTrue(layer.glDrawLayer(Requested(), texture))
        assertNotEquals(0, texture.textureHandle)
        assertEquals(3, layer.drawCalls)
        assertEquals(1, layer.setupCalls)

        // Setup ran once for all three draws, and it reruns once after releaseAll.
        GlObject.releaseAll()
        assertTrue(layer.glDrawLayer(Requested(), texture))
        assertEquals(2, layer.setupCalls)
    }
}
