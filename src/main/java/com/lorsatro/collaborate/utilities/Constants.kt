package com.lorsatro.collaborate.utilities

object Constants {

    /**
     * 0 = development build: UtilMethods.printLogInfo logs and setStrictMode applies its policy.
     * 1 = release build: no info logs, strict mode is left untouched.
     */
    const val BUILD_MODE: Int = 0

    /**
     * The targets a home button can name (FeatureButton.target). Welcome maps each index to its
     * icon and title, so the order is fixed: 0 tracking, 1 topics, 2 tips, 3 directories,
     * 4 summits, 5 events, 6 courses, 7 action lists, 8 URL button, 9 podcasts, 10 action clips,
     * 11 enterprise.
     */
    val HOMEBTNS: List<String> = listOf(
        "tracking",
        "topics",
        "tips",
        "directories",
        "summits",
        "events",
        "courses",
        "action_lists",
        "url",
        "podcasts",
        "action_clips",
        "enterprise"
    )
}
