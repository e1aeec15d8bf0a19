/*
 * Stand-in for the EaseLive SDK's error model (see EaseLive.kt): a description and a level,
 * where 100 is fatal.
 */
package tv.easelive.easelivesdk.model

import android.os.Parcel
import android.os.Parcelable

class Error(val description: String?, val level: Int) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(description)
        dest.writeInt(level)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Error> {
            override fun createFromParcel(source: Parcel) = Error(source.readString(), source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<Error>(size)
        }
    }
}
