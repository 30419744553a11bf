/*
 * Wraps the item under the JSON key data; reading it before it is set throws.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

class TrackItemResponse {
    @SerializedName("data")
    lateinit var item: TrackItem
}
