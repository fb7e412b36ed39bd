package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix
import android.support.v4.util.Pools

/**
 * A pooled [Matrix]: take one with [obtain] and give it back with [recycle].
 */
class Transformation private constructor() : Matrix() {

    fun recycle() {
        pool.release(this)
    }

    companion object {
        /**
         * The pool holds at most 20. A matrix must not be used after recycle(), since the pool may
         * hand it out again.
         */
        private val pool = Pools.SynchronizedPool<Transformation>(20)

        @JvmStatic
        fun obtain(): Transformation = pool.acquire()?.apply { reset() } ?: Transformation()
    }
}
