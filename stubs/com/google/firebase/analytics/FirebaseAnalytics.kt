// Stand-in for Firebase Analytics: Google's servers can't be reached here, so logged events are kept in
// memory, in order, as (name, copy of the parameters) for a run or a test to read.
package com.google.firebase.analytics

import android.os.Bundle

class FirebaseAnalytics internal constructor() {
    val events: MutableList<Pair<String, Bundle?>> = java.util.Collections.synchronizedList(ArrayList())

    fun logEvent(name: String, params: Bundle?) {
        events += name to params?.let { Bundle(it) }
    }
}
