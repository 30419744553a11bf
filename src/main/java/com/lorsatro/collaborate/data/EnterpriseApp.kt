package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable

/**
 * The enterprise app that a content item, profile, topic, track, offer or welcome screen leads to;
 * an empty id means there is none.
 */
class EnterpriseApp(
    var id: String = "",
    var name: String = ""
) : Parcelable {

    /**
     * Written as id, then name; createFromParcel reads the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Named CREATOR so that both EnterpriseApp.createFromParcel and EnterpriseApp.CREATOR.createFromParcel
    // resolve, and Android finds the static CREATOR field.
    companion object CREATOR : Parcelable.Creator<EnterpriseApp> {
        override fun createFromParcel(parcel: Parcel): EnterpriseApp {
            return EnterpriseApp(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<EnterpriseApp?> {
            return arrayOfNulls(size)
        }
    }
}
