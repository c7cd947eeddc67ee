// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase): Firebase can't be
// reached here. Its services hang off it as extensions (see analytics.ktx).
package com.google.firebase.ktx

object Firebase
