package ly.img.android.pesdk.annotations

/**
 * Marks an old event name; it is dispatched together with the [original] event that it stands for.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LegacyEvent(val original: String)
