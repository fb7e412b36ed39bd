/*
 * Pairs a DrawableState with a Uri and carries both through Parcels. A resource id is turned into
 * a Uri when the object is built, using Decoder.resourceToUri. writeToParcel writes the Uri and
 * then the state's ordinal, and the protected Parcel constructor, reached through CREATOR, reads
 * them back in that same order.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.RawRes

import ly.img.android.pesdk.backend.model.constant.DrawableState

/**
 * StateSource is a [Parcelable] Source with states:
 *
 *
 * [DrawableState.NORMAL]
 *
 *
 * [DrawableState.PRESSED].
 */
open class StateSource : Parcelable {
    @JvmField
    val uri: Uri
    @JvmField
    val drawableState: DrawableState

    constructor(drawableState: DrawableState, uri: Uri) {
        this.uri = uri
        this.drawableState = drawableState
    }

    constructor(drawableState: DrawableState, resources: Resources?, @RawRes resourceId: Int) {
        uri = Decoder.resourceToUri(resources, resourceId)
        this.drawableState = drawableState
    }

    protected constructor(input: Parcel) {
        // The !! throws if the Parcel holds a null Uri.
        uri = input.readParcelable(Uri::class.java.classLoader)!!
        val tmpDrawableState = input.readInt()
        // A stored -1 maps to null, and the trailing !! then throws, so drawableState never ends
        // up null. Any other value is used as an index into values(), so 1 gives the second
        // declared constant.
        drawableState = if (tmpDrawableState == -1) {
            null
        } else {
            DrawableState.values()[tmpDrawableState]
        }!!
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * @suppress
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        // Storing the ordinal ties parcelled data to the order in which DrawableState's constants
        // are declared.
        dest.writeInt(drawableState.ordinal)
    }

    /**
     * @suppress
     */
    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<StateSource> = object : Parcelable.Creator<StateSource> {
            override fun createFromParcel(input: Parcel): StateSource {
                return StateSource(input)
            }

            override fun newArray(size: Int): Array<StateSource?> {
                return arrayOfNulls(size)
            }
        }
    }
}
