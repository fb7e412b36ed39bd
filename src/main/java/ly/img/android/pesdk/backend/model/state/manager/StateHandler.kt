package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap
import ly.img.android.pesdk.annotations.LegacyEvent
import ly.img.android.pesdk.annotations.OnEvent

/**
 * One editor's state: its state models, one per class, and the listeners of their events.
 */
class StateHandler(context: Context) {
    /**
     * One instance per class, made on the first request and returned on every later one.
     */
    private val stateModels = HashMap<Class<*>, Any>()
    /**
     * Kept in registration order, which is the order dispatch calls listeners in; a listener added
     * twice is kept once.
     */
    private val listeners = LinkedHashSet<Any>()

    /** Event name to the legacy names that are dispatched with it. */
    private val legacyEvents = HashMap<String, MutableList<String>>()

    init {
        // A second handler made for the same context replaces the first in this registry.
        synchronized(handlers) { handlers[context] = this }
    }

    /**
     * The state model of the given class, made with its no-argument constructor on the first
     * request, bound to this handler and registered as an event listener.
     */
    @Synchronized
    fun <T> getStateModel(type: Class<T>): T {
        stateModels[type]?.let { return type.cast(it) }
        // Legacy names are read once per class, on its first request, before its constructor runs.
        readLegacyEvents(type)
        val model = type.getDeclaredConstructor().newInstance()!!
        // Stored before binding and registering, so a request for the same class made on this
        // thread meanwhile gets this instance.
        stateModels[type] = model
        if (model is StateHandlerBindable) {
            model.stateHandler = this
        }
        registerSettingsEventListener(model)
        return model
    }

    private fun readLegacyEvents(type: Class<*>) {
        // Only a nested class named exactly Event is read; without one the model adds no legacy
        // names.
        val eventClass = type.declaredClasses.firstOrNull { it.simpleName == "Event" } ?: return
        for (field in eventClass.declaredFields) {
            val original = field.getAnnotation(LegacyEvent::class.java)?.original ?: continue
            legacyEvents.getOrPut(original) { mutableListOf() }.add(field.get(null) as String)
        }
    }

    @Synchronized
    fun registerSettingsEventListener(listener: Any) {
        listeners.add(listener)
    }

    @Synchronized
    fun unregisterSettingsEventListener(listener: Any) {
        listeners.remove(listener)
    }

    /**
     * Calls every public [OnEvent] method for [event] on each registered listener, then dispatches
     * the legacy names of the event.
     */
    fun dispatch(event: String) {
        // Copied under the lock and called outside it, so listeners may register or unregister
        // during dispatch without changing this round.
        val targets = synchronized(this) { listeners.toList() }
        for (listener in targets) {
            for (method in eventMethodsOf(listener.javaClass)) {
                if (event in method.getAnnotation(OnEvent::class.java)!!.value) {
                    method.invoke(listener, *Array(method.parameterTypes.size) { getStateModel(method.parameterTypes[it]) })
                }
            }
        }
        // Legacy names follow after every listener of the event, and their own legacy names are
        // followed in turn.
        synchronized(this) { legacyEvents[event]?.toList() }?.forEach { dispatch(it) }
    }

    companion object {
        /**
         * Weak keys: an entry goes once nothing else holds its context.
         */
        private val handlers = WeakHashMap<Context, StateHandler>()
        private val eventMethods = HashMap<Class<*>, List<Method>>()

        /**
         * The public [OnEvent] methods of a class and its superclasses, once each; an override
         * without the annotation is still called through the method that it overrides.
         */
        private fun eventMethodsOf(type: Class<*>): List<Method> = synchronized(eventMethods) {
            eventMethods.getOrPut(type) {
                // Subclass first, so distinctBy keeps the most derived declaration of a method.
                generateSequence(type) { it.superclass }
                    .flatMap { it.declaredMethods.asSequence() }
                    .filter { Modifier.isPublic(it.modifiers) && it.isAnnotationPresent(OnEvent::class.java) }
                    .distinctBy { it.name to it.parameterTypes.toList() }
                    .toList()
            }
        }

        /**
         * The StateHandler made for [context], or for a context that it wraps.
         */
        @JvmStatic
        fun findInViewContext(context: Context): StateHandler {
            var current: Context? = context
            while (current != null) {
                synchronized(handlers) { handlers[current] }?.let { return it }
                // A context that isn't a ContextWrapper, or has a null base, ends the walk.
                current = (current as? ContextWrapper)?.baseContext
            }
            throw IllegalStateException("No StateHandler was made for $context")
        }
    }
}
