/*
 * Base for OpenGL layers that draw without a backdrop texture. glDrawLayer runs the registered
 * setup blocks and glSetup on first use, and again after the GL context is released or rebound. It
 * calls afterGlSetupDone once per successful setup and then delegates to onDrawLayer, while
 * activation changes request a redraw.
 */
package ly.img.android.pesdk.backend.layer.base

import android.support.annotation.WorkerThread

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * This is the parent for all [Layer]
 *
 */
abstract class GlLayer constructor(stateHandler: StateHandler) : GlLayerBase(stateHandler) {
    private var needBlocksInit = true
    protected var needSetup = true
    private var glContextDestroyDetectionDummy: GlObject? = null
    var isIncomplete = false
        private set

    /**
     * True once glSetup has returned true since the last context loss.
     */
    val isSetupDone: Boolean get() = !needSetup

    @Throws(Throwable::class)
    protected fun finalize() {
        // Drops the reference to the context detection object when this layer is finalized.
        glContextDestroyDetectionDummy = null
    }

    override fun onActivated() {
        super.onActivated()
        render()
    }

    override fun onDeactivated() {
        super.onDeactivated()
        render()
    }

    open fun onRebound() {}

    fun flagAsIncomplete() {
        isIncomplete = true
    }

    @WorkerThread
    protected open fun afterGlSetupDone() {
    }

    @WorkerThread
    fun glDrawLayer(requested: Requested): Boolean {
        isIncomplete = false
        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true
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
                    // Lets subclasses react to a rebound context after the flags force a full
                    // re-setup on the next draw.
                    this@GlLayer.onRebound()
                }
            }
            for (setupInit in setupBlocks) {
                setupInit.init()
            }
        }

        if (needSetup) {
            needSetup = !glSetup()
            if (!needSetup) {
                afterGlSetupDone()
            }
        }

        if (!needSetup) {
            onDrawLayer(requested)
            // Returns false when a subclass flagged the pass incomplete through flagAsIncomplete;
            // a pending setup also yields false below.
            return !isIncomplete
        }
        return false
    }

    @WorkerThread
    protected abstract fun onDrawLayer(requested: Requested)
}
