package com.lorsatro.collaborate.utilities

/**
 * The server the app talks to, and the home-button defaults used when the welcome screen names
 * no target.
 */
enum class AppType {
    APPSERVER;

    /**
     * The id of the app whose content is asked for: the launched (switched) app while one is
     * switched, else this app's own id. Read again on every call, so a switch takes effect on the
     * next request.
     */
    val appId: String
        get() = if (UserPreferences.isAppSwitched) UserPreferences.switchedAppId
            else UserPreferences.parentUUID

    companion object {
        // Default targets of the left and right home buttons (values of Constants.HOMEBTNS)
        val LT_HOME_BTN: String = Constants.HOMEBTNS[0]
        val RT_HOME_BTN: String = Constants.HOMEBTNS[1]

        // Address and title of a default URL button; none is set, so a default URL button
        // has no link (Welcome gives "" for an invalid URL).
        const val LT_HOME_BTN_URL: String = ""
        const val RT_HOME_BTN_URL: String = ""
        const val LT_HOME_BTN_URL_NAME: String = ""
        const val RT_HOME_BTN_URL_NAME: String = ""
    }
}
