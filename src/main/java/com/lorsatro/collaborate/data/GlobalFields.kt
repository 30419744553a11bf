package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

//Global fields of the App Setup, the Android ones under "android_values"
class GlobalFields(
    @SerializedName(KEY_APP_GLOBAL_FIELDS_ANDROID_VALUES)
    var androidValues: AndroidValues? = null
)
