package ly.img.android.pesdk.backend.views

import android.graphics.Canvas

/**
 * Draws on the UI overlay above the preview.
 */
interface UIOverlayDrawer {
    /**
     * Layers that draw UI are held in EditorShowState.uiDrawers while attached.
     */
    fun onDrawUI(canvas: Canvas)
}
