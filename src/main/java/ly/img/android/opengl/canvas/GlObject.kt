package ly.img.android.opengl.canvas

import java.util.Collections
import java.util.WeakHashMap

/**
 * An object that holds GL state. Live instances are kept weakly, so that the owner of the GL
 * thread can release or rebind them all when its context is lost or made anew.
 */
abstract class GlObject {
    init {
        // This runs before subclass initializers, so the object is in the set while it is still
        // being constructed.
        synchronized(liveObjects) { liveObjects.add(this) }
    }

    /** Frees the GL names of this object. */
    abstract fun onRelease()

    /** The GL context was made anew; names held from the old one are gone. */
    open fun onRebound() {}

    companion object {
        /**
         * Weak keys let the collector drop unreferenced objects without an explicit unregister.
         */
        private val liveObjects: MutableSet<GlObject> = Collections.newSetFromMap(WeakHashMap())

        /**
         * Callbacks run over a copy, so objects made or dropped inside a callback don't change the
         * set during the loop.
         */
        private fun liveObjects(): List<GlObject> = synchronized(liveObjects) { liveObjects.toList() }

        /** Call on the GL thread when its context is lost. */
        @JvmStatic
        fun releaseAll() = liveObjects().forEach { it.onRelease() }

        /** Call on the GL thread when its context is made anew. */
        @JvmStatic
        fun reboundAll() = liveObjects().forEach { it.onRebound() }
    }
}
