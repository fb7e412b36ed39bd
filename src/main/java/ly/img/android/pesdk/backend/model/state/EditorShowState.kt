package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.view.View
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.views.UIOverlayDrawer

/**
 * What the editor shows: the image-to-screen transformation, the preview display, the UI drawers
 * and the canvas mode flags.
 */
class EditorShowState : StateHandlerBindable {
    object Event {
        private const val CLASS = "EditorShowState"
        const val TRANSFORMATION = "$CLASS.TRANSFORMATION"
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"
        const val UI_OVERLAY_INVALID = "$CLASS.UI_OVERLAY_INVALID"
    }

    override lateinit var stateHandler: StateHandler

    /**
     * Locked on itself. Callers get only copies, through obtainWorldTransformation.
     */
    private val worldTransformation = Matrix()

    /** The View that shows the preview, null when there is none. */
    var currentPreviewDisplay: View? = null

    /** Canvas mode flags, checked with [hasCanvasMode]. */
    var canvasMode = 0

    private val uiDrawerSet = LinkedHashSet<UIOverlayDrawer>()
    /**
     * A copy, so callers can iterate while drawers are added or removed.
     */
    val uiDrawers: Set<UIOverlayDrawer> get() = synchronized(uiDrawerSet) { uiDrawerSet.toSet() }

    /**
     * A [Transformation] holding the current image-to-screen matrix; recycle it after use.
     */
    fun obtainWorldTransformation(): Transformation = Transformation.obtain().also {
        // The copy is made under the lock, so it never mixes the values of two concurrent sets.
        synchronized(worldTransformation) { it.set(worldTransformation) }
    }

    fun setWorldTransformation(matrix: Matrix) {
        synchronized(worldTransformation) { worldTransformation.set(matrix) }
        // The event is sent after the lock is released.
        stateHandler.dispatch(Event.TRANSFORMATION)
    }

    /**
     * Every bit of mode must be set; a mode of 0 is always true.
     */
    fun hasCanvasMode(mode: Int): Boolean = (canvasMode and mode) == mode

    fun callPreviewDirty() {
        stateHandler.dispatch(Event.PREVIEW_DIRTY)
    }

    fun enableUiDrawback(drawer: UIOverlayDrawer) {
        // The set keeps the order in which drawers were added. Adding a drawer twice neither
        // duplicates nor moves it.
        synchronized(uiDrawerSet) { uiDrawerSet.add(drawer) }
    }

    fun disableUiDrawback(drawer: UIOverlayDrawer) {
        synchronized(uiDrawerSet) { uiDrawerSet.remove(drawer) }
    }

    fun triggerUiOverlayRedraw() {
        stateHandler.dispatch(Event.UI_OVERLAY_INVALID)
    }
}
