/*
 * Common base for editor layers that tracks attachment, enablement and whether the layer draws a
 * UI overlay. onAttached and onDetached toggle isAttached once each, register or unregister the
 * layer for settings events, and call the UI hooks. Those hooks apply willDrawUi to the show
 * state, and setting willDrawUi while attached updates the show state at once.
 */
package ly.img.android.pesdk.backend.layer.base

import android.support.annotation.AnyThread
import android.support.annotation.CallSuper
import android.support.annotation.Keep
import android.support.annotation.MainThread

import android.graphics.Canvas

import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.views.UIOverlayDrawer

/**
 * This is the parent for all [LayerBase]
 *
 */
abstract class LayerBase @Keep
constructor(@get:AnyThread override var stateHandler: StateHandler) : UIOverlayDrawer, LayerI, StateHandlerBindable {

    /**
     * This initialize the variable on first access.
     */
    protected val showState: EditorShowState by lazy {
        stateHandler.getStateModel(EditorShowState::class.java)
    }

    private var _willDrawUi = false
    protected var willDrawUi: Boolean
        get() = _willDrawUi
        set(value) {
            _willDrawUi = value
            // While detached only the field changes; onAttachedToUI applies the stored value
            // later.
            if (isAttached) {
                if (value) {
                    showState.enableUiDrawback(this)
                } else {
                    showState.disableUiDrawback(this)
                }
            }
        }

    @JvmField
    protected var isAttached = false

    @JvmField
    protected var uiDensity = 1f

    @JvmField
    protected var isEnabled = false

    init {
        // Scale factor from the app's display metrics, e.g. 2.0 on a screen with twice the
        // baseline density.
        uiDensity = PESDK.getAppResource().displayMetrics.density
    }

    @CallSuper
    @MainThread
    override fun onActivated() {
        isEnabled = true
    }

    @CallSuper
    @MainThread
    override fun onDeactivated() {
        isEnabled = false
    }

    @AnyThread
    fun postInvalidateUi() {
        showState.triggerUiOverlayRedraw()
    }

    override fun onDrawUI(canvas: Canvas) {}

    override fun onSizeChanged(w: Int, h: Int) {}


    /**
     * Registers or unregisters this layer as ui drawer, depending on [willDrawUi].
     */
    @Keep
    @CallSuper
    protected open fun onAttachedToUI(stateHandler: StateHandler) {
        if (_willDrawUi) {
            showState.enableUiDrawback(this)
        } else {
            showState.disableUiDrawback(this)
        }
    }

    @Keep
    @CallSuper
    protected open fun onDetachedFromUI(stateHandler: StateHandler) {
        // Removes the layer as UI drawer regardless of willDrawUi.
        showState.disableUiDrawback(this)
    }

    @CallSuper
    override fun onAttached(): Boolean {
        // Returns true only on the transition from detached to attached; a repeated call does
        // nothing and returns false.
        if (!isAttached) {
            isAttached = true
            onAttachedToUI(stateHandler)
            stateHandler.registerSettingsEventListener(this)
            return true
        }
        return false
    }

    @CallSuper
    override fun onDetached(): Boolean {
        if (isAttached) {
            isAttached = false
            // Stops settings events before the UI drawer is removed, the reverse of the attach
            // order.
            stateHandler.unregisterSettingsEventListener(this)
            onDetachedFromUI(stateHandler)
            return true
        }
        return false
    }
}
