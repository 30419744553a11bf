/*
 * Carries a confirmation dialog's headline, video, image and message, named for Gson and passed
 * between Android components as a Parcelable. The format getters derive display URLs and return
 * empty when a URL is blank or fails validation. The parcel code writes and reads the four strings
 * in matching order.
 */
package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

//Confirmation screen dialog data
class ConfirmationScreenData(
    @SerializedName("headline")
    var headline: String = "",

    @SerializedName("video_url")
    var videoUrl: String = "",

    @SerializedName("image_url")
    var imageUrl: String = "",

    @SerializedName("message")
    var message: String = ""

): Parcelable {

    /**
     * Passes true to formatUrl, unlike the image getter, and formats the URL twice: once to
     * validate it, once to return it.
     */
    val formatVideoUrl: String
        get() = if (!TextUtils.isEmpty(videoUrl) && isValidURL(formatUrl(videoUrl, true))) formatUrl(videoUrl, true) else ""

    //Formatted image url, or empty when the url is missing or invalid
    val formatImageUrl: String get() {
        return if (!TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl))) formatUrl(imageUrl) else ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(headline)
        parcel.writeString(videoUrl)
        parcel.writeString(imageUrl)
        parcel.writeString(message)
    }

    override fun describeContents(): Int { return 0 }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConfirmationScreenData> = Creator()
    }

    class Creator : Parcelable.Creator<ConfirmationScreenData> {
        override fun createFromParcel(parcel: Parcel): ConfirmationScreenData {
            // Reads headline, video, image, message in writeToParcel's order; reordering either
            // side silently swaps fields.
            return ConfirmationScreenData(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ConfirmationScreenData?> {
            return arrayOfNulls(size)
        }
    }
}
