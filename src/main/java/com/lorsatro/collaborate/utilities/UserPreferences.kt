package com.lorsatro.collaborate.utilities

import android.content.Context
import android.content.SharedPreferences
import com.lorsatro.collaborate.CreatorApplication
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.FavoriteContent
import com.lorsatro.collaborate.data.Member
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * The app's settings and state kept on the device (SharedPreferences): the features and labels
 * stored by UtilMethods.fetchAppSetup, the sign-in state, the launched (switched) app, the app
 * colours, the favourites and the push token.
 */
object UserPreferences {

    private const val PREFERENCES_NAME = "user_preferences"

    // Keys of the members below; the features' keys are written by UtilMethods.fetchAppSetup.
    private const val KEY_SERVER_URL = "server_url_key"
    private const val KEY_SWITCH_APP = "switch_app"
    private const val KEY_SWITCHED_APP_ID = "switched_app_id_key"
    private const val KEY_LAUNCHED_APPS = "launched_apps_key"
    private const val KEY_ENTERPRISE_ACTIVATION = "enterprise_activation_key"
    private const val KEY_ENTERPRISE_SWITCHED_ACTIVATION = "enterprise_switched_activation_key"
    private const val KEY_COLOR_LIGHT = "app_color_light_key"
    private const val KEY_COLOR_MEDIUM = "app_color_medium_key"
    private const val KEY_COLOR_DARK = "app_color_dark_key"
    private const val KEY_MEMBER_ID = "member_id_key"
    private const val KEY_MEMBER_NAME = "member_name_key"
    private const val KEY_MEMBER_EMAIL = "member_email_key"
    private const val KEY_FAVORITES = "favorites_key"
    private const val KEY_FCM_UUID = "fcm_uuid_key"
    private const val KEY_PUSH_ON = "push_on_key"
    private const val KEY_FCM_TOKEN = "fcm_token_key"
    private const val KEY_FCM_TOKEN_ERROR = "fcm_token_error_key"
    private const val KEY_FCM_ASSOCIATE_ERROR = "fcm_associate_error_key"
    private const val KEY_FCM_DISSOCIATE_ERROR = "fcm_dissociate_error_key"

    // The features of the app setup, each with an on/off flag "<name>_activation_key" and a
    // label "<name>_name_key".
    private val MENU_FEATURES = listOf(
        "directory", "offer", "gallery", "tip", "clip", "course", "actionlist", "event",
        "virtual_event", "summit", "topic", "podcast", "messages", "enterprise_switched"
    )

    private val ABOUT_KEYS = listOf(
        "about_title_key", "about_descr_key", "about_video_key", "about_image_key",
        "about_callactiontext_key", "about_callactionurl_key", "about_version_key",
        "about_privacy_policy_key"
    )

    private val MEMBER_SCREEN_KEYS = listOf(
        "member_descr_key", "member_callactiontext_key", "member_callactionurl_key",
        "account_descr_key", "account_callactiontext_key", "account_callactionurl_key"
    )

    // Read on every use, so the preferences always belong to the running application.
    private val preferences: SharedPreferences
        get() = CreatorApplication.applicationContext()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getPreference(key: String): String {
        return preferences.getString(key, "") ?: ""
    }

    fun getBooleanPreference(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun setPreference(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun setPreference(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    /**
     * This app's own id on the server (resource app_uuid).
     */
    val parentUUID: String
        get() = CreatorApplication.applicationContext().getString(R.string.app_uuid)

    /**
     * Base URL of the server: the preference server_url_key when set, else the resource
     * server_url.
     */
    val serverUrl: String
        get() = getPreference(KEY_SERVER_URL).ifEmpty {
            CreatorApplication.applicationContext().getString(R.string.server_url)
        }

    // App switching (an enterprise app launched from a profile)

    val isAppSwitched: Boolean
        get() = getBooleanPreference(KEY_SWITCH_APP)

    @JvmName("isAppSwitchedNow")
    fun isAppSwitched(): Boolean = isAppSwitched

    /**
     * The id of the launched app, "" when none was launched.
     */
    val switchedAppId: String
        get() = getPreference(KEY_SWITCHED_APP_ID)

    fun switchApp(id: String) {
        setPreference(KEY_SWITCHED_APP_ID, id)
    }

    val isEnterpriseMode: Boolean
        get() = getBooleanPreference(KEY_ENTERPRISE_ACTIVATION)

    @JvmName("isEnterpriseModeNow")
    fun isEnterpriseMode(): Boolean = isEnterpriseMode

    val isEnterpriseSwitchedMode: Boolean
        get() = getBooleanPreference(KEY_ENTERPRISE_SWITCHED_ACTIVATION)

    /**
     * The launched apps, kept as a JSON object of id to name.
     */
    private fun launchedApps(): JSONObject {
        val stored = getPreference(KEY_LAUNCHED_APPS)
        return if (stored.isEmpty()) JSONObject() else JSONObject(stored)
    }

    fun isLaunchedApp(id: String): Boolean {
        return launchedApps().has(id)
    }

    fun addLaunchedApp(name: String, id: String) {
        val apps = launchedApps()
        apps.put(id, name)
        setPreference(KEY_LAUNCHED_APPS, apps.toString())
    }

    // App colours (light, medium, dark hex); "" means the app's own colour resources

    val appColors: Triple<String, String, String>
        get() = Triple(
            getPreference(KEY_COLOR_LIGHT),
            getPreference(KEY_COLOR_MEDIUM),
            getPreference(KEY_COLOR_DARK)
        )

    fun setAppColors(colorLight: String, colorMedium: String, colorDark: String) {
        setPreference(KEY_COLOR_LIGHT, colorLight)
        setPreference(KEY_COLOR_MEDIUM, colorMedium)
        setPreference(KEY_COLOR_DARK, colorDark)
    }

    fun resetAppColors() {
        setAppColors("", "", "")
    }

    // Resets of what UtilMethods.fetchAppSetup stores, for a setup that lacks the part

    /**
     * Turns every feature off and clears its label, with review mode and the journal and track
     * labels. As in fetchAppSetup, the enterprise flag and label belong to the parent app and
     * are kept while an app is switched.
     */
    fun resetMenu() {
        val features = if (isAppSwitched) MENU_FEATURES else MENU_FEATURES + "enterprise"
        val editor = preferences.edit()
        for (feature in features) {
            editor.putBoolean("${feature}_activation_key", false)
            editor.putString("${feature}_name_key", "")
        }
        editor.putBoolean("review_mode_key", false)
        editor.putString("journal_entry_name_key", "")
        editor.putString("track_name_key", "")
        editor.apply()
    }

    fun resetAboutApp() {
        clearStrings(ABOUT_KEYS)
    }

    fun resetMemberScreen() {
        clearStrings(MEMBER_SCREEN_KEYS)
    }

    fun resetGlobalFields() {
        clearStrings(listOf("document_viewer_url_key"))
    }

    private fun clearStrings(keys: List<String>) {
        val editor = preferences.edit()
        keys.forEach { editor.putString(it, "") }
        editor.apply()
    }

    // Sign-in state

    /**
     * Marks the member as signed in, keeping the member's id, name and e-mail.
     */
    fun login(member: Member) {
        preferences.edit()
            .putString(KEY_MEMBER_ID, member.token)
            .putString(KEY_MEMBER_NAME, member.memberName)
            .putString(KEY_MEMBER_EMAIL, member.memberEmail)
            .apply()
    }

    fun loginStatus(): Boolean {
        return memberId.isNotEmpty()
    }

    fun logout() {
        preferences.edit()
            .remove(KEY_MEMBER_ID)
            .remove(KEY_MEMBER_NAME)
            .remove(KEY_MEMBER_EMAIL)
            .apply()
    }

    /**
     * The signed-in member's id, "" when signed out.
     */
    val memberId: String
        get() = getPreference(KEY_MEMBER_ID)

    val memberName: String
        get() = getPreference(KEY_MEMBER_NAME)

    val memberEmail: String
        get() = getPreference(KEY_MEMBER_EMAIL)

    // Favourites, kept as a JSON list of FavoriteContent

    private fun favorites(): List<FavoriteContent> {
        val stored = getPreference(KEY_FAVORITES)
        if (stored.isEmpty()) return emptyList()
        val type = object : TypeToken<List<FavoriteContent>>() {}.type
        return Gson().fromJson(stored, type)
    }

    /**
     * Removes the favourite with this id, e.g. one the server no longer has.
     */
    fun removeFavorite(id: String) {
        val kept = favorites().filterNot { it.id == id }
        setPreference(KEY_FAVORITES, Gson().toJson(kept))
    }

    // Push token

    fun setFCMToken(token: String) {
        setPreference(KEY_FCM_TOKEN, token)
    }

    /**
     * The push registration: (record id on the server, push on as "true"/"false", token).
     */
    fun getFCMToken(): Triple<String, String, String> {
        return Triple(
            getPreference(KEY_FCM_UUID),
            getBooleanPreference(KEY_PUSH_ON).toString(),
            getPreference(KEY_FCM_TOKEN)
        )
    }

    fun setFCMTokenError(isError: Boolean) {
        setPreference(KEY_FCM_TOKEN_ERROR, isError)
    }

    fun setFCMAssociateError(isError: Boolean) {
        setPreference(KEY_FCM_ASSOCIATE_ERROR, isError)
    }

    fun setFCMDissociateError(isError: Boolean) {
        setPreference(KEY_FCM_DISSOCIATE_ERROR, isError)
    }
}
