package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

//JSON object for App Setup by Launch Key
class AppSetupResponse {
    /**
     * Gson fills this from "data". If "data" is absent, reading it throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("data")
    lateinit var setupApp: AppSetup
}
