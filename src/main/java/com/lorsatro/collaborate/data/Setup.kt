/*
 * Holds the app-wide feature configuration that Gson maps to and from JSON, with each field bound
 * to a key constant through @SerializedName. Most content sections come as a pair: a Boolean
 * saying whether the section is present and a String giving its display label. Journal entries and
 * track have only a label, and isReseller and isReview have no label at all. Colour settings sit
 * in a nested AppColors object.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Gson can use it,
 * which leaves any key missing from the JSON at false, an empty label or a fresh AppColors. As a
 * plain class rather than a data class, two instances are equal only when they are the same
 * object.
 */
class Setup(
    @SerializedName(KEY_APP_SETUP_HAS_DIRECTORIES) var hasDirectories: Boolean = false,
    @SerializedName(KEY_APP_SETUP_DIRECTORIES_LABEL) var directoriesLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_OFFERS) var hasOffers: Boolean = false,
    @SerializedName(KEY_APP_SETUP_OFFERS_LABEL) var offersLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_GALLERIES) var hasGalleries: Boolean = false,
    @SerializedName(KEY_APP_SETUP_GALLERIES_LABEL) var galleriesLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_TIPS) var hasTips: Boolean = false,
    @SerializedName(KEY_APP_SETUP_TIPS_LABEL) var tipsLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_CLIPS) var hasClips: Boolean = false,
    @SerializedName(KEY_APP_SETUP_CLIPS_LABEL) var clipsLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_COURSES) var hasCourses: Boolean = false,
    @SerializedName(KEY_APP_SETUP_COURSES_LABEL) var coursesLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_ACTIONLISTS) var hasActionlists: Boolean = false,
    @SerializedName(KEY_APP_SETUP_ACTIONLISTS_LABEL) var actionlistsLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_EVENTS) var hasEvents: Boolean = false,
    @SerializedName(KEY_APP_SETUP_EVENTS_LABEL) var eventsLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_VIRTUALEVENTS) var hasVirtualEvents: Boolean = false,
    @SerializedName(KEY_APP_SETUP_VIRTUALEVENTS_LABEL) var virtualEventsLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_SUMMITS) var hasSummits: Boolean = false,
    @SerializedName(KEY_APP_SETUP_SUMMITS_LABEL) var summitsLabel: String = "",
    @SerializedName(KEY_APP_SETUP_JOURNAL_ENTRIES_LABEL) var journalEntriesLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_TOPICS) var hasTopics: Boolean = false,
    @SerializedName(KEY_APP_SETUP_TOPICS_LABEL) var topicsLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_PODCASTS) var hasPodcasts: Boolean = false,
    @SerializedName(KEY_APP_SETUP_PODCASTS_LABEL) var podcastsLabel: String = "",
    @SerializedName(KEY_APP_SETUP_HAS_MESSAGES) var hasMessages: Boolean = false,
    @SerializedName(KEY_APP_SETUP_MESSAGES_LABEL) var messagesLabel: String = "",
    @SerializedName(KEY_APP_SETUP_IS_ENTERPRISE) var isEnterprise: Boolean = false,
    @SerializedName(KEY_APP_SETUP_IS_RESELLER) var isReseller: Boolean = false,
    @SerializedName(KEY_APP_SETUP_ENTERPRISE_LABEL) var enterpriseLabel: String = "",
    @SerializedName(KEY_APP_SETUP_TRACK_LABEL) var trackLabel: String = "",
    @SerializedName(KEY_APP_SETUP_IS_REVIEW) var isReview: Boolean = false,
    @SerializedName(KEY_APP_COLORS) var appColors: AppColors = AppColors(),
)
