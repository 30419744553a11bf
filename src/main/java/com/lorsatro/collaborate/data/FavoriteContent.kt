/*
 * Describes one favorited item as a Parcelable and tags it with its FAVORITETYPES kind.
 */
package com.lorsatro.collaborate.data

import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import kotlinx.parcelize.Parcelize

@Parcelize
class FavoriteContent(
    var appUUID: String = "",
    var id: String = "",
    var type: FAVORITETYPES = FAVORITETYPES.TOPIC,
    var title: String = "",
    var imageUrl: String = ""
) :
    Parcelable {

    /**
     * Returns the formatted image URL only if imageUrl is non-empty and its formatted form passes
     * isValidURL. Otherwise it returns an empty string.
     */
    fun getFormatImageUrl(): String {
        return if (!TextUtils.isEmpty(
                this.imageUrl
            ) && isValidURL(formatUrl(this.imageUrl))
        ) {
            formatUrl(this.imageUrl)
        } else {
            ""
        }
    }
}
