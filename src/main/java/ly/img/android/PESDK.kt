package ly.img.android

import android.content.Context
import android.content.res.Resources

/**
 * Hands on to [IMGLY], so Java and Kotlin callers reach the app context the same way.
 */
object PESDK {
    /**
     * Both getters read IMGLY.appContext, so they throw until the app has set it.
     */
    @JvmStatic
    fun getAppResource(): Resources = IMGLY.getAppResource()

    @JvmStatic
    fun getAppContext(): Context = IMGLY.appContext
}
