package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

//App Setup by Launch Key
class AppSetup(
    var id: String = "",
    var setup: Setup? = null,

    @SerializedName(KEY_APP_SETUP_ABOUT)
    var aboutApp: About? = null,

    @SerializedName(KEY_APP_SETUP_MEMBER_SCREENS)
    var memberScreen: MemberScreen? = null,

    @SerializedName(KEY_APP_GLOBAL_FIELDS)
    var globalFields: GlobalFields? = null,

    var creator: Creator? = null
)
