/*
 * Gson wrapper whose "data" object becomes a single Content item.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

class ContentResponse {
    @SerializedName("data")
    lateinit var content: Content
}
