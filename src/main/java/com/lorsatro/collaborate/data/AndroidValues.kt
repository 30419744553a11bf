package com.lorsatro.collaborate.data

import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

//Android-only global fields of the App Setup
class AndroidValues(
    @SerializedName(KEY_APP_GLOBAL_DOCUMENT_URL)
    var documentViewerUrl: String = ""
) {

    /**
     * The formatted viewer URL, or "" when it is empty or fails isValidURL.
     */
    val formatDocumentViewerUrl: String
        get() = if (!TextUtils.isEmpty(documentViewerUrl) && isValidURL(formatUrl(documentViewerUrl))) {
            formatUrl(documentViewerUrl)
        } else {
            ""
        }
}
