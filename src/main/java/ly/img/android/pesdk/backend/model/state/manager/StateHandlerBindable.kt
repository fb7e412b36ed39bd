package ly.img.android.pesdk.backend.model.state.manager

/**
 * Implemented by everything that belongs to one editor's [StateHandler].
 */
interface StateHandlerBindable {
    /**
     * Set by StateHandler.getStateModel on models that implement this.
     */
    var stateHandler: StateHandler
}
