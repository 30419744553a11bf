package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

/**
 * Gson matches JSON keys by the SerializedName values, so properties can be renamed freely but the
 * keys must match the server. Every parameter has a default, so Kotlin adds a no-arg constructor
 * and a missing key keeps its default: false, empty label, default colours. The journal entries
 * key has a label and no has-flag.
 */
class Setup(
    @SerializedName("directories") var hasDirectories: Boolean = false,
    @SerializedName("directories_label") var directoriesLabel: String = "",
    @SerializedName("offers") var hasOffers: Boolean = false,
    @SerializedName("offers_label") var offersLabel: String = "",
    @SerializedName("galleries") var hasGalleries: Boolean = false,
    @SerializedName("galleries_label") var galleriesLabel: String = "",
    @SerializedName("tips") var hasTips: Boolean = false,
    @SerializedName("tips_label") var tipsLabel: String = "",
    @SerializedName("actionclips") var hasClips: Boolean = false,
    @SerializedName("actionclips_label") var clipsLabel: String = "",
    @SerializedName("courses") var hasCourses: Boolean = false,
    @SerializedName("courses_label") var coursesLabel: String = "",
    @SerializedName("action_lists") var hasActionlists: Boolean = false,
    @SerializedName("action_lists_label") var actionlistsLabel: String = "",
    @SerializedName("events") var hasEvents: Boolean = false,
    @SerializedName("events_label") var eventsLabel: String = "",
    @SerializedName("virtual_events") var hasVirtualEvents: Boolean = false,
    @SerializedName("virtual_events_label") var virtualEventsLabel: String = "",
    @SerializedName("summits") var hasSummits: Boolean = false,
    @SerializedName("summits_label") var summitsLabel: String = "",
    @SerializedName("journal_entries_label") var journalEntriesLabel: String = "",
    @SerializedName("topics") var hasTopics: Boolean = false,
    @SerializedName("topics_label") var topicsLabel: String = "",
    @SerializedName("podcasts") var hasPocasts: Boolean = false,
    @SerializedName("podcasts_label") var podcastsLabel: String = "",
    @SerializedName("messages") var hasMessages: Boolean = false,
    @SerializedName("messages_label") var messagesLabel: String = "",
    @SerializedName("enterprise") var isEnterprise: Boolean = false,
    @SerializedName("reseller") var isReseller: Boolean = false,
    @SerializedName("enterprise_label") var enterpriseLabel: String = "",
    @SerializedName("track_now_label") var trackLabel: String = "",
    @SerializedName("review") var isReview: Boolean = false,
    @SerializedName("colors") var appColors: AppColors = AppColors(),
)
