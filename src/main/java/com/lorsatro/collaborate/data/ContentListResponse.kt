/*
 * Gson wrapper whose "data" array becomes the list of Content items.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

class ContentListResponse {
    @SerializedName("data")
    lateinit var contentList: List<Content>
}
