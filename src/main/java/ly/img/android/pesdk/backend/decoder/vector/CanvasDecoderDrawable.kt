/*
 * Base for drawables that paint onto a Canvas and report a size; subclasses supply draw and
 * calculateSize, while the state handler is looked up from the context.
 */
package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Canvas

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

@Suppress("PropertyName")
abstract class CanvasDecoderDrawable @JvmOverloads
constructor(val context: Context? = null) : StateHandlerBindable {
    final override lateinit var stateHandler: StateHandler

    // Resolved on first use; if no context was given or the lookup in init failed, stateHandler is
    // still unset and this read throws.
    protected val assets by lazy {
        stateHandler.getStateModel(AssetConfig::class.java)
    }

    init {
        try {
            if (context != null) {
                stateHandler = StateHandler.findInViewContext(context)
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    abstract fun draw(canvas: Canvas)

    abstract fun calculateSize(): ImageSize

    val size by lazy {
        calculateSize()
    }

}
