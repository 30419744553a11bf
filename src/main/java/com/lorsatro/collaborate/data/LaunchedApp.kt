package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

/**
 * An enterprise app launched from this device; active says whether its messages are received.
 */
class LaunchedApp(
    var id: String = "",
    var name: String = "",
    @SerializedName("active") var isActive: Boolean = false
)
