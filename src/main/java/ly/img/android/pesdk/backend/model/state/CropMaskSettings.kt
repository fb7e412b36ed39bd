/*
 * Holds the crop mask's border radius as parcelable settings state. The radius is delegated to the
 * base class's value helper, with 0 as its start value and Event.RADIUS as its event name.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Stores the current mask configuration.
 */
class CropMaskSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    object Event {
        private const val CLASS = "CropMaskSettings"
        /**
         * Evaluates to "CropMaskSettings.RADIUS", the event name passed with radius.
         */
        const val RADIUS = "$CLASS.RADIUS"
    }

    /**
     * Border radius of the current mask.
     */
    var radius: Int by value(0, Event.RADIUS)

    companion object {
        /**
         * Required field for a class to be parcelable.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CropMaskSettings> = object : Parcelable.Creator<CropMaskSettings> {
            // Passes the parcel to the same constructor used for fresh instances.
            override fun createFromParcel(parcel: Parcel): CropMaskSettings {
                return CropMaskSettings(parcel)
            }

            override fun newArray(size: Int): Array<CropMaskSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
