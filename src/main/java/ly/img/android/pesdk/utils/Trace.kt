/*
 * Formats the stack traces of all live threads as one indented block of text, and writes
 * informational messages to the Android log under a tag.
 */
package ly.img.android.pesdk.utils

import android.util.Log

object Trace {
    /**
     * The stacks of all threads, as text.
     */
    @JvmStatic
    fun stackAll(): String = Thread.getAllStackTraces().entries.joinToString("\n") { (thread, stack) ->
        "Thread ${thread.name}:\n" + stack.joinToString("\n") { "    at $it" }
    }

    @JvmStatic
    fun out(tag: String, message: String) {
        Log.i(tag, message)
    }
}
