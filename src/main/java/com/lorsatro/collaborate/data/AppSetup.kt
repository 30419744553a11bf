/*
 * Holds the JSON key names for the app setup payload and the AppSetup model that Gson fills from
 * it. Only the about, member-screen and global-fields keys are bound to AppSetup properties here,
 * through SerializedName. The other constants are plain key strings that this file does not
 * reference. Every AppSetup property has a default, so Kotlin emits a no-argument constructor and
 * fields missing from the JSON stay empty or null.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

/**
 * Maps the aboutApp property, whose name differs from this key.
 */
const val KEY_APP_SETUP_ABOUT = "about"
/**
 * The JSON key differs from the memberScreen property it maps, so renaming either side breaks the
 * binding.
 */
const val KEY_APP_SETUP_MEMBER_SCREENS = "member_content_message"
/**
 * Maps globalFields; the two keys below name entries beneath it, not AppSetup properties.
 */
const val KEY_APP_GLOBAL_FIELDS = "global_fields"
const val KEY_APP_GLOBAL_FIELDS_ANDROID_VALUES = "android_values"
const val KEY_APP_GLOBAL_DOCUMENT_URL = "document_viewer_url"

/**
 * Feature keys mostly pair a HAS flag with a LABEL key, but enterprise uses IS_ENTERPRISE, and the
 * journal-entries and track labels have no flag partner.
 */
const val KEY_APP_SETUP_IS_RESELLER = "reseller"
const val KEY_APP_SETUP_IS_REVIEW = "review"
const val KEY_APP_SETUP_IS_ENTERPRISE = "enterprise"
const val KEY_APP_SETUP_ACTIONLISTS_LABEL = "action_lists_label"
const val KEY_APP_SETUP_HAS_ACTIONLISTS = "action_lists"
const val KEY_APP_SETUP_CLIPS_LABEL = "actionclips_label"
const val KEY_APP_SETUP_HAS_CLIPS = "actionclips"
const val KEY_APP_SETUP_DIRECTORIES_LABEL = "directories_label"
const val KEY_APP_SETUP_HAS_DIRECTORIES = "directories"
const val KEY_APP_SETUP_ENTERPRISE_LABEL = "enterprise_label"
const val KEY_APP_SETUP_EVENTS_LABEL = "events_label"
const val KEY_APP_SETUP_HAS_EVENTS = "events"
const val KEY_APP_SETUP_GALLERIES_LABEL = "galleries_label"
const val KEY_APP_SETUP_HAS_GALLERIES = "galleries"
const val KEY_APP_SETUP_JOURNAL_ENTRIES_LABEL = "journal_entries_label"
const val KEY_APP_SETUP_MESSAGES_LABEL = "messages_label"
const val KEY_APP_SETUP_HAS_MESSAGES = "messages"
const val KEY_APP_SETUP_OFFERS_LABEL = "offers_label"
const val KEY_APP_SETUP_HAS_OFFERS = "offers"
const val KEY_APP_SETUP_PODCASTS_LABEL = "podcasts_label"
const val KEY_APP_SETUP_HAS_PODCASTS = "podcasts"
const val KEY_APP_SETUP_SUMMITS_LABEL = "summits_label"
const val KEY_APP_SETUP_HAS_SUMMITS = "summits"
const val KEY_APP_SETUP_TRACK_LABEL = "track_now_label"
const val KEY_APP_SETUP_VIRTUALEVENTS_LABEL = "virtual_events_label"
const val KEY_APP_SETUP_HAS_VIRTUALEVENTS = "virtual_events"
const val KEY_APP_SETUP_COURSES_LABEL = "courses_label"
const val KEY_APP_SETUP_HAS_COURSES = "courses"
const val KEY_APP_SETUP_HAS_TIPS = "tips"
const val KEY_APP_SETUP_TIPS_LABEL = "tips_label"
const val KEY_APP_SETUP_HAS_TOPICS = "topics"
const val KEY_APP_SETUP_TOPICS_LABEL = "topics_label"
/**
 * Description and action bar text and URL keys, each given for both the member and the register
 * variant.
 */
const val KEY_APP_SETUP_MEMBER_SCREEN_MEMBER_DESCR = "member_description"
const val KEY_APP_SETUP_MEMBER_SCREEN_REGISTER_DESCR = "register_description"
const val KEY_APP_SETUP_MEMBER_SCREEN_MEMBER_ACTIONBARTEXT =  "member_action_bar_text"
const val KEY_APP_SETUP_MEMBER_SCREEN_MEMBER_ACTIONBARURL = "member_action_bar_url"
const val KEY_APP_SETUP_MEMBER_SCREEN_REGISTER_ACTIONBARTEXT = "register_action_bar_text"
const val KEY_APP_SETUP_MEMBER_SCREEN_REGISTER_ACTIONBARURL = "register_action_bar_url"

/**
 * Keys for values beneath the about object.
 */
const val KEY_APP_SETUP_ABOUT_PRIVACY_POLICY_URL = "privacy_policy_url"
const val KEY_APP_SETUP_ABOUT_PLATFORM_VER = "platform_version"

/**
 * Not bound to any property in this file.
 */
const val KEY_APP_COLORS = "colors"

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
