// Stand-in for Firebase Analytics, which can't be had here: firebase-analytics-ktx is not served,
// and the served core needs Google Play services and a Firebase project. `Firebase` is the entry
// point that its Kotlin extensions (`Firebase.analytics`) hang on.
package com.google.firebase.ktx

object Firebase
