package ly.img.android.pesdk.backend.model.state.manager

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Resolves, on the first read, the state model of the property's type from the owner's
 * [StateHandler].
 */
inline fun <reified T : Any> stateHandlerResolve(): ReadOnlyProperty<StateHandlerBindable, T> =
    object : ReadOnlyProperty<StateHandlerBindable, T> {
        private var model: T? = null

        // Cached in the delegate, so later reads skip the handler even if thisRef's stateHandler
        // changes.
        override fun getValue(thisRef: StateHandlerBindable, property: KProperty<*>): T =
            model ?: thisRef.stateHandler.getStateModel(T::class.java).also { model = it }
    }
