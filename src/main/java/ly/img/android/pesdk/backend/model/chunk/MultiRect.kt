package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF
import android.support.v4.util.Pools

/**
 * A pooled [RectF]: take one with [obtain] and give it back with [recycle].
 */
class MultiRect private constructor() : RectF() {

    /**
     * Scales width and height by [factor]; left and top stay.
     */
    fun scaleSize(factor: Float) {
        set(left, top, left + width() * factor, top + height() * factor)
    }

    fun recycle() {
        pool.release(this)
    }

    companion object {
        /**
         * The pool holds at most 20. A rect must not be used after recycle(), since the pool may
         * hand it out again.
         */
        private val pool = Pools.SynchronizedPool<MultiRect>(20)

        @JvmStatic
        fun obtain(rect: RectF): MultiRect = (pool.acquire() ?: MultiRect()).apply { set(rect) }
    }
}
