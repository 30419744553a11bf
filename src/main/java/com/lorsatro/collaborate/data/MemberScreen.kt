package com.lorsatro.collaborate.data

import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

class MemberScreen(@SerializedName("member_description") var memberDescr : String = "",

                   @SerializedName("member_action_bar_text") var memberActionBarText : String = "",

                   @SerializedName("member_action_bar_url") var memberActionBarUrl : String = "",

                   @SerializedName("register_description") var registerDescr : String = "",

                   @SerializedName("register_action_bar_text") var registerActionBarText : String = "",

                   @SerializedName("register_action_bar_url") var registerActionBarUrl : String = ""){

    /**
     * Returns the formatted URL, or "" when the raw value is empty or the formatted form fails
     * isValidURL.
     */
    val formatMemberActionBarUrl: String get() {
        // The empty check runs first, so formatUrl never sees "". Validity is judged on the
        // formatted string, not the raw one.
        if (!TextUtils.isEmpty(memberActionBarUrl) && isValidURL(formatUrl(memberActionBarUrl))) {
            return formatUrl(memberActionBarUrl)
        }
        return ""
    }

    /**
     * Follows the same rule as the member URL: the formatted URL, or "" when empty or invalid.
     */
    val formatRegisterActionBarUrl: String get() {
        if (!TextUtils.isEmpty(registerActionBarUrl) && isValidURL(formatUrl(registerActionBarUrl))) {
            return formatUrl(registerActionBarUrl)
        }
        return ""

    }
}
