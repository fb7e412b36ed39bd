/*
 * Keeps the Uri the editor loads from, and whether that source is delete protected, as parcelable
 * settings state. Both properties are delegated to the base class's value helper with
 * isHasChangesMarker = false. The source starts at null and names Event.SOURCE as its change
 * event, while the delete flag starts at true. setSource assigns both in one call and returns the
 * instance for chaining.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Holds the source the editor loads from.
 */
open class LoadSettings: ImglySettings {
    @ImglyEvents
    object Event {
        private const val CLASS = "LoadSettings"

        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
        /**
         * Is send when the image source Uri changes.
         */
        const val SOURCE = "$CLASS.SOURCE"
    }

    var source: Uri? by value<Uri?>(null, isHasChangesMarker = false, callOnChange = Event.SOURCE)

    var isDeleteProtectedSource: Boolean by value(true, isHasChangesMarker = false)

    fun setSource(source: Uri, deleteProtectedSource: Boolean): LoadSettings {
        this.source = source
        this.isDeleteProtectedSource = deleteProtectedSource
        return this
    }

    /**
     * Always reports no non-default values, whatever source is set.
     */
    override fun hasNonDefaults(): Boolean = false

    constructor(): super()

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoadSettings> = object : Parcelable.Creator<LoadSettings> {
            override fun createFromParcel(source: Parcel): LoadSettings {
                return LoadSettings(source)
            }

            override fun newArray(size: Int): Array<LoadSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
