package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

object ThreadUtils {
    /**
     * A [Runnable] that is meant to run on the main thread.
     */
    interface MainThreadRunnable : Runnable

    /**
     * Lets one thread wait for the result of a job that another thread does.
     */
    class ThreadSync {
        private var latch = CountDownLatch(1)

        @Volatile
        private var result: Any? = null

        fun startJob() {
            // Call before each job; after a jobDone, a reused ThreadSync otherwise returns at once
            // with the previous result.
            latch = CountDownLatch(1)
        }

        fun jobDone(result: Any?) {
            // Written before the countdown, so the woken waiter reads this result.
            this.result = result
            latch.countDown()
        }

        /**
         * Blocks until [jobDone] is called, and returns its result.
         */
        fun waitForJob(): Any? {
            latch.await()
            return result
        }
    }

    /**
     * Lazy, so the Handler is made on the first post.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun thisIsUiThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun postToMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }
}
