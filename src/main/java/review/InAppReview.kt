/*
 * Asks Google Play to show its in-app review sheet for an activity. requestReview obtains a
 * ReviewInfo, and onReviewFlowComplete launches the flow with it. A failure at either stage ends
 * in fallbackToStore, which starts an intent built from the app's package name. If that intent
 * cannot start, AdManager2's callback is told.
 */
package review

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.ads.AdManager2
import app.analytics.DebugLog
import app.strings.StringDecoder
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

object InAppReview {

    fun requestReview(activity: Activity) {
        val reviewManager = ReviewManagerFactory.create(activity)

        val request = reviewManager.requestReviewFlow()

        // This complete listener also runs when the request fails, but it acts only on success and
        // leaves failures to the failure listener below.
        request.addOnCompleteListener { task ->
            onReviewFlowComplete(reviewManager, activity, task)
        }

        request.addOnFailureListener { exception ->
            onRequestFailed(activity, exception)
        }
    }
    private fun onReviewFlowComplete(
        reviewManager: com.google.android.play.core.review.ReviewManager,
        activity: Activity,
        task: com.google.android.gms.tasks.Task<*>
    ) {
        if (task.isSuccessful) {
            // task.result is cast to ReviewInfo because launchReviewFlow takes that type.
            val info = task.result as ReviewInfo

            val flow = reviewManager.launchReviewFlow(activity, info)

            flow.addOnCompleteListener {
                onRequestComplete(it)
            }

            flow.addOnFailureListener { exception ->
                onReviewFailed(activity, exception)
            }
        }
    }

    private fun onRequestComplete(task: com.google.android.gms.tasks.Task<*>) {
        if (task.isSuccessful) {
            DebugLog.logMessage(StringDecoder.decode("", ""))
        }
    }

    private fun onReviewFailed(activity: Activity, exception: Exception) {
        DebugLog.logMessage(StringDecoder.decode("", "") + exception.localizedMessage)
        fallbackToStore(activity)
    }

    // Opens the store page of this app when the in-app review flow is unavailable
    private fun fallbackToStore(activity: Activity) {
        DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))

        try {
            val intent = Intent(StringDecoder.decode("", "")).apply {
                // The URI is a decoded prefix followed by this app's package name, and setPackage
                // limits the intent to a single handler package.
                data = Uri.parse(StringDecoder.decode("", "") + activity.packageName)
                setPackage(StringDecoder.decode("", ""))
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", "") + e.localizedMessage)
            AdManager2.callBack?.onReviewTriggerFail(StringDecoder.decode("", ""))
        }
    }

    private fun onRequestFailed(activity: Activity, exception: Exception) {
        DebugLog.logMessage(StringDecoder.decode("", "") + exception.localizedMessage)
        fallbackToStore(activity)
    }
}
