/*
 * Gson wrapper that reads one Summit from the JSON data key.
 */
package com.lorsatro.collaborate.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class SummitResponse {
    @SerializedName("data")
	lateinit var summit : Summit
}
