package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Base of the parcelable settings. Its values are declared with [value]; they are written to a
 * parcel in the order the properties are declared, and read back in the same order.
 */
abstract class ImglySettings @JvmOverloads constructor(parcel: Parcel? = null) : Parcelable, StateHandlerBindable {
    override lateinit var stateHandler: StateHandler

    private val values = mutableListOf<Value<*>>()

    /**
     * Read in the base constructor, before any subclass property delegate is created.
     */
    private val parcelledValues: List<Any?>? = parcel?.readArrayList(ImglySettings::class.java.classLoader)

    protected fun <T> value(default: T, callOnChange: String? = null, isHasChangesMarker: Boolean = true): ReadWriteProperty<Any?, T> =
        Value(default, callOnChange, isHasChangesMarker)

    private inner class Value<T>(
        val default: T,
        private val callOnChange: String?,
        val isHasChangesMarker: Boolean
    ) : ReadWriteProperty<Any?, T> {
        // values.size counts the Values created so far, so the nth declared value takes the nth
        // parcelled entry. Reordering, adding or removing properties shifts every later entry.
        @Suppress("UNCHECKED_CAST")
        var value: T = if (parcelledValues != null) parcelledValues[values.size] as T else default

        init {
            values.add(this)
        }

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            if (this.value != value) {
                this.value = value
                // Nothing is sent for an equal value, or before stateHandler is bound.
                if (callOnChange != null && ::stateHandler.isInitialized) {
                    stateHandler.dispatch(callOnChange)
                }
            }
        }
    }

    /**
     * True when a value that marks changes differs from its default.
     */
    open fun hasNonDefaults(): Boolean = values.any { it.isHasChangesMarker && it.value != it.default }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written in declaration order, the same order the constructor reads them back.
        dest.writeList(values.map { it.value })
    }
}
