package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One photo of a content item's "photos" list.
 */
class GalleryPhoto(
    var id: String = "",
    @SerializedName("image_url") var imageUrl: String = ""
) : Parcelable {

    /**
     * Two strings, read back in the same order by createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(imageUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GalleryPhoto> {
        override fun createFromParcel(parcel: Parcel): GalleryPhoto {
            return GalleryPhoto(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<GalleryPhoto?> {
            return arrayOfNulls(size)
        }
    }
}
