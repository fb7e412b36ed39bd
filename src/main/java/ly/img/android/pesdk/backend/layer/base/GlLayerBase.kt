/*
 * Shared base for OpenGL layers: it keeps a copy of the world transformation in step with
 * transformation events, throttles redraw requests, and holds lazily built setup blocks.
 * Subclasses create SetupInit delegates, which register themselves in setupBlocks. The GL layers
 * call init on each of them before glSetup whenever the context is new.
 */
package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread

import kotlin.reflect.KProperty

import ly.img.android.PESDK
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * This is the parent for all [LayerBase] that uses OpenGL to operate with images.
 */
abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {
    val resources: Resources get() = PESDK.getAppResource()

    protected var imageToScreenUITransformation: Transformation

    /**
     * Evaluated once, on first access, from whether a preview display exists at that moment.
     */
    protected val isHeadlessRenderer: Boolean by lazy {
        showState.currentPreviewDisplay == null
    }

    init {
        imageToScreenUITransformation = showState.obtainWorldTransformation()
    }

    @WorkerThread
    abstract fun glSetup(): Boolean


    /**
     * ==============
     * Render scheduling
     * ==============
     */
    @Volatile
    private var renderIdle = true
    @Volatile
    private var hasBusyRedrawRequest = false

    private val postIdle = object : ThreadUtils.MainThreadRunnable {
        override fun run() {
            renderIdle = true
            if (hasBusyRedrawRequest) {
                hasBusyRedrawRequest = false
                render()
            }
        }
    }

    /**
     * Coalesces redraws: the first call marks the preview dirty and posts postIdle, and calls
     * before postIdle runs only set hasBusyRedrawRequest. For example, three quick calls cause one
     * redraw now and one more when the main thread clears renderIdle.
     */
    @AnyThread
    open fun render() {
        if (renderIdle) {
            renderIdle = false
            if (willDrawUi) {
                postInvalidateUi()
            }
            showState.callPreviewDirty()
            ThreadUtils.postToMainThread(postIdle)

        } else {
            hasBusyRedrawRequest = true
        }
    }

    @MainThread
    @OnEvent(EditorShowState.Event.TRANSFORMATION)
    open fun onWorldTransformationChanged(showState: EditorShowState) {
        val local = showState.obtainWorldTransformation()
        // Copies into the existing instance so references to imageToScreenUITransformation stay
        // valid, then recycles the temporary one.
        imageToScreenUITransformation.set(local)
        local.recycle()
    }

    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {}

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean = false


    protected val setupBlocks = mutableListOf<SetupInit<*>>()
    protected inner class SetupInit<T : Any>(
            internal var initializer: () -> T
    ) {

        // Holds the UNINITIALIZED_VALUE marker until init runs the initializer; reading value
        // before that gives the marker, not a T, and every init call replaces it with a fresh
        // result.
        private var _value: Any? = UNINITIALIZED_VALUE

        @Suppress("UNCHECKED_CAST")
        val value: T
            get() {
                return _value as T
            }

        init {
            setupBlocks.add(this)
        }

        override fun toString(): String = value.toString()

        fun init() {
            _value = initializer()
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return value
        }
    }

    /**
     * An internal placeholder for the uninitialized value.
     */
    internal object UNINITIALIZED_VALUE
}
