package com.lorsatro.collaborate.data

import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

//Directory of businesses, listed by DirectoryListFragment
class Directory(
    var id: String = "",
    var name: String = "",

    @SerializedName("sub_line")
    var subLine: String = "",

    @SerializedName("image_url")
    var imageUrl: String = ""
) {

    //Formatted image url, or empty when the url is missing or invalid
    val formatImageUrl: String
        get() = if (!TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl))) formatUrl(imageUrl) else ""
}
