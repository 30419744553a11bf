/*
 * Wraps a member under the JSON key data. Reading memberAccount before it is assigned throws.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

class MemberResponse {
    @SerializedName("data") lateinit var memberAccount: Member
}
