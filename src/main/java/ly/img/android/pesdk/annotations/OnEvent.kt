package ly.img.android.pesdk.annotations

/**
 * Marks a public method of a registered listener that the StateHandler calls for the events named
 * in [value]. Its parameters ask for state models by type.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnEvent(vararg val value: String)
