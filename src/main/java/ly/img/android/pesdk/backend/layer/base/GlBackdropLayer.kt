/*
 * Base for OpenGL layers that may paint a background texture across the whole viewport before
 * their own content. glDrawLayer drives everything: it runs the setup blocks and glSetup lazily
 * and redoes them after the GL context is released or rebound. It then optionally draws the
 * backdrop and hands off to onDrawLayer.
 */
package ly.img.android.pesdk.backend.layer.base

import android.opengl.GLES20
import android.support.annotation.CallSuper
import android.support.annotation.WorkerThread

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * This is the parent for all [Layer] that needs a backdrop image
 *
 */

abstract class GlBackdropLayer constructor(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    @Suppress("PropertyName")
    private var shapeDraw: GlProgramShapeDraw? = null

    @Suppress("PropertyName")
    private var fullStage: GlShape? = null

    /**
     * Both flags start true so the first draw runs the setup blocks and glSetup; the detection
     * object below sets them back to true when the context goes away.
     */
    private var needBlocksInit = true
    private var needSetup = true
    var isIncomplete = false
        private set
    abstract fun needBackdrop(): Boolean

    @CallSuper
    override fun glSetup(): Boolean {
        fullStage = GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true)
        shapeDraw = GlProgramShapeDraw()
        return true
    }

    fun flagAsIncomplete() {
        isIncomplete = true
    }

    @WorkerThread
    fun glDrawLayer(requested: Requested, backgroundTexture: GlTexture?): Boolean {
        isIncomplete = false

        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true // because of the {@link setupBlocks.init()}
            // Dummy Object to detect if the gl context is changed
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRelease() {
                    needBlocksInit = true
                    needSetup = true
                }

                override fun onRebound() {
                    super.onRebound()
                    needBlocksInit = true
                    needSetup = true
                }
            }
            for (setupInit in setupBlocks) setupInit.init()
        }

        if (needSetup) {
            // A false result from glSetup keeps needSetup set, so setup is retried on the next
            // draw and nothing is drawn this time.
            needSetup = !glSetup()
        }

        if (!needSetup) {

            if (showState.hasCanvasMode(16)) {
                backgroundTexture?.let {
                    fullStage!!.enable(shapeDraw!!)
                    shapeDraw!!.setUniformImage(backgroundTexture)
                    // Four vertices as a triangle strip cover the full-viewport quad with the
                    // background image.
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

                    fullStage!!.disable()
                }
            }

            onDrawLayer(requested, backgroundTexture)

            // True only if onDrawLayer did not call flagAsIncomplete during this pass, since the
            // flag was cleared at the start.
            return !isIncomplete
        }
        return false
    }

    protected abstract fun onDrawLayer(requested: Requested, backgroundTexture: GlTexture?)

    private var glContextDestroyDetectionDummy: GlObject? = null
        @Suppress("UNUSED_PARAMETER") set
}
