/*
 * Holds the member and register screen texts and action bar URLs read from app setup JSON. Each
 * URL is exposed through a getter that normalizes it with formatUrl. The getter returns the
 * normalized form only when isValidURL accepts it, and otherwise returns an empty string, so
 * callers can test for empty instead of validating.
 */
package com.lorsatro.collaborate.data

import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

class MemberScreen(@SerializedName(KEY_APP_SETUP_MEMBER_SCREEN_MEMBER_DESCR) var memberDescr : String = "",

                   @SerializedName(KEY_APP_SETUP_MEMBER_SCREEN_MEMBER_ACTIONBARTEXT) var memberActionBarText : String = "",

                   @SerializedName(KEY_APP_SETUP_MEMBER_SCREEN_MEMBER_ACTIONBARURL) var memberActionBarUrl : String = "",

                   @SerializedName(KEY_APP_SETUP_MEMBER_SCREEN_REGISTER_DESCR) var registerDescr : String = "",

                   @SerializedName(KEY_APP_SETUP_MEMBER_SCREEN_REGISTER_ACTIONBARTEXT) var registerActionBarText : String = "",

                   @SerializedName(KEY_APP_SETUP_MEMBER_SCREEN_REGISTER_ACTIONBARURL) var registerActionBarUrl : String = ""){

    /**
     * Recomputed on every read. An empty raw URL returns an empty string before formatUrl is ever
     * called, and on success formatUrl runs twice.
     */
    val formatMemberActionBarUrl: String get() {
        if (!TextUtils.isEmpty(memberActionBarUrl) && isValidURL(formatUrl(memberActionBarUrl))) {
            return formatUrl(memberActionBarUrl)
        }
        return ""
    }

    /**
     * Same rule as the member URL, applied to registerActionBarUrl.
     */
    val formatRegisterActionBarUrl: String get() {
        if (!TextUtils.isEmpty(registerActionBarUrl) && isValidURL(formatUrl(registerActionBarUrl))) {
            return formatUrl(registerActionBarUrl)
        }
        return ""

    }
}
