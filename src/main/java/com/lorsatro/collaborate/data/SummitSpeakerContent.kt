/*
 * Holds one summit speaker parsed by Gson, with "image_url" mapped to imageUrl, and lets it be
 * passed in an Intent or Bundle as a Parcelable. writeToParcel and the CREATOR's createFromParcel
 * must keep the same four-string order, because a Parcel is read back by position and not by name.
 */
package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A speaker of a summit, from the summit's "speakers" list.
 */
class SummitSpeakerContent(
    var id: String = "",
    var name: String = "",
    var title: String = "",
    @SerializedName("image_url") var imageUrl: String = ""
) : Parcelable {

    /**
     * Four strings in constructor order; createFromParcel reads the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(title)
        parcel.writeString(imageUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SummitSpeakerContent> {
        override fun createFromParcel(parcel: Parcel): SummitSpeakerContent {
            // The four reads follow writeToParcel's order: id, name, title, then imageUrl.
            return SummitSpeakerContent(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<SummitSpeakerContent?> {
            return arrayOfNulls(size)
        }
    }
}
