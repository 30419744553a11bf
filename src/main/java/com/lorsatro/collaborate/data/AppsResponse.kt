package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

//JSON object for the Request to Get Apps through the Collab API
class AppsResponse {
    /**
     * Gson fills this from "data". If "data" is absent, reading it throws.
     */
    @SerializedName("data")
    lateinit var appList: List<LaunchedApp>
}
