/*
 * Sends messages to Logcat at debug level, but only when AdManager2.debugMode is on or
 * AdConfigFetcher's log switch equals 1; null messages are dropped.
 */
package app.analytics

import app.strings.StringDecoder
import android.util.Log
import ads.config.AdConfigFetcher
import app.ads.AdManager2

object DebugLog {

    @JvmField
    val TAG: String = StringDecoder.decode(
        "",
        ""
    )

    @JvmStatic
    fun logMessage(message: String?) {
        logWithTag(TAG, message)
    }

    @JvmStatic
    fun logWithTag(logTag: String, message: String?) {
        if (!AdManager2.debugMode &&
            AdConfigFetcher.getLogSwitch() != 1
        ) {
            return
        }
        message?.let {
            Log.d(logTag, it)
        }
    }
}
