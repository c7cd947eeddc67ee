// Stand-in for the Firebase Analytics Kotlin extension (Firebase.analytics): Firebase can't be reached
// here. One in-memory FirebaseAnalytics per process.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val instance by lazy { FirebaseAnalytics() }

val Firebase.analytics: FirebaseAnalytics get() = instance
