/*
 * Holds what is known about the image that LoadSettings names, read on first access and again on
 * each source change. The three public getters call loadOnce. On first access it takes
 * LoadSettings from the state handler and runs onSourceChanged. After that, the StateHandler calls
 * onSourceChanged for LoadSettings.Event.SOURCE. Each run sets the image source, size and type,
 * then dispatches SOURCE_INFO, and also IMAGE_IS_BROKEN for an unreadable image.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

/**
 * What is known of the image that [LoadSettings.source] names: read on the first request, and
 * again each time the source changes.
 */
class LoadState : StateHandlerBindable {
    object Event {
        private const val CLASS = "LoadState"
        const val SOURCE_INFO = "$CLASS.SOURCE_INFO"
        const val IMAGE_IS_BROKEN = "$CLASS.IMAGE_IS_BROKEN"
    }

    enum class SourceType {
        NONE,
        IMAGE,
        BROKEN
    }

    override lateinit var stateHandler: StateHandler

    private var isLoaded = false

    var imageSource: ImageSource? = null
        get() {
            loadOnce()
            return field
        }
        private set

    var sourceSize: ImageSize = ImageSize.ZERO
        get() {
            loadOnce()
            return field
        }
        private set

    var sourceType: SourceType = SourceType.NONE
        get() {
            loadOnce()
            return field
        }
        private set

    private fun loadOnce() {
        if (!isLoaded) {
            onSourceChanged(stateHandler.getStateModel(LoadSettings::class.java))
        }
    }

    @OnEvent(LoadSettings.Event.SOURCE)
    fun onSourceChanged(settings: LoadSettings) {
        // Set first because reading sourceType below goes through loadOnce; if it were set later,
        // that read would call this method again.
        isLoaded = true
        val source = settings.source?.let { ImageSource.create(it) }
        val size = source?.size ?: ImageSize.ZERO
        imageSource = source
        sourceSize = size
        // A source with a zero size, as ImageSource reports for an unreadable image, counts as
        // BROKEN rather than NONE.
        sourceType = when {
            source == null -> SourceType.NONE
            size.isZero() -> SourceType.BROKEN
            else -> SourceType.IMAGE
        }
        stateHandler.dispatch(Event.SOURCE_INFO)
        if (sourceType == SourceType.BROKEN) {
            stateHandler.dispatch(Event.IMAGE_IS_BROKEN)
        }
    }
}
