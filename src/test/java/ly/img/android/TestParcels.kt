package ly.img.android

import android.os.Parcel
import android.os.Parcelable

/** Writes [value] to a parcel and reads it back through [creator]. */
fun <T : Parcelable> parcelled(value: T, creator: Parcelable.Creator<T>): T {
    val parcel = Parcel.obtain()
    try {
        value.writeToParcel(parcel, 0)
        // Rewinds so the creator reads from the start of what was written.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel)
    } finally {
        parcel.recycle()
    }
}
