// Stand-in for Firebase Analytics, which can't be had here: firebase-analytics-ktx is not served,
// and the served core needs Google Play services and a Firebase project. This is the Kotlin
// builder of an event's parameters, `logEvent(name) { param(key, value) }`.
package com.google.firebase.analytics

import android.os.Bundle

class ParametersBuilder {

    val bundle = Bundle()

    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    logEvent(name, ParametersBuilder().apply(block).bundle)
}
