package com.lorsatro.collaborate.data

import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

/**
 * A virtual event; selecting it shows its speaker's profile.
 */
class VirtualEvent(
    var id: String = "",
    var name: String = "",

    @SerializedName("short_description")
    var note: String = "",

    @SerializedName("image_url")
    var imageUrl: String = "",

    @SerializedName("is_enrolled")
    var isEnrolled: Boolean = false,

    var speaker: Profile = Profile()
) {

    //Formatted image url, or empty when the url is missing or invalid
    val formatImageUrl: String
        get() = if (!TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl))) formatUrl(imageUrl) else ""
}
