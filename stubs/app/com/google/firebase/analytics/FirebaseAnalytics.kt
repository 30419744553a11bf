// Stand-in for Firebase Analytics, which can't be had here: firebase-analytics-ktx is not served,
// and the served core needs Google Play services and a Firebase project. It keeps the events it is
// given, in order, so that tests can read them.
package com.google.firebase.analytics

import android.os.Bundle

class FirebaseAnalytics internal constructor() {

    private val events = mutableListOf<Pair<String, Bundle>>()

    /**
     * The events logged so far, oldest first: (event name, its parameters).
     */
    val loggedEvents: List<Pair<String, Bundle>>
        get() = synchronized(events) { events.toList() }

    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) { events.add(name to Bundle(params ?: Bundle())) }
    }

    class Event {
        companion object {
            const val SCREEN_VIEW = "screen_view"
            const val SELECT_ITEM = "select_item"
            const val UNLOCK_ACHIEVEMENT = "unlock_achievement"
        }
    }

    class Param {
        companion object {
            const val ITEM_ID = "item_id"
            const val SCREEN_CLASS = "screen_class"
            const val SCREEN_NAME = "screen_name"
            const val VALUE = "value"
        }
    }

    internal companion object {
        // One instance for the app, as the library keeps.
        val instance: FirebaseAnalytics by lazy { FirebaseAnalytics() }
    }
}
