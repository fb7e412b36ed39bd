package ly.img.android.pesdk.annotations

/**
 * Marks an object that holds event names.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ImglyEvents
