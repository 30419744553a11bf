// Stand-in for Firebase Analytics, which can't be had here: firebase-analytics-ktx is not served,
// and the served core needs Google Play services and a Firebase project. These are the Kotlin
// extensions of its ktx package: `Firebase.analytics` and `logEvent(name) { param(key, value) }`.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    logEvent(name, ParametersBuilder().apply(block).bundle)
}
