/*
 * Gson wrapper: the JSON "data" array fills profileList.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

class ProfileResponse{

    @SerializedName("data")
    lateinit var profileList : List<Profile>
}
