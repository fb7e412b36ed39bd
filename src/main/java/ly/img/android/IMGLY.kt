package ly.img.android

import android.content.Context
import android.content.res.Resources

/**
 * Entry of the library: the app sets [appContext] once, before it uses the library.
 */
object IMGLY {
    /**
     * Reading appContext before it is set throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var appContext: Context

    @JvmStatic
    fun getAppResource(): Resources = appContext.resources
}
