// Stand-in for Play In-App Review (com.google.android.play:review): the Play Store can't be reached
// here. Both flows complete successfully (listeners on the main looper) unless a test sets
// ReviewManager.requestFailure, which fails requestReviewFlow.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    companion object {
        /** Set by a test to make requestReviewFlow fail with it; null = success. */
        @JvmField var requestFailure: Exception? = null
        /** How many review flows were launched in this process. */
        @JvmField var launchCount = 0
    }

    fun requestReviewFlow(): Task<ReviewInfo> = TaskCompletionSource<ReviewInfo>().apply {
        val e = requestFailure
        if (e != null) setException(e) else setResult(ReviewInfo())
    }.task

    fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void?> = TaskCompletionSource<Void?>().apply {
        launchCount++
        setResult(null)
    }.task
}

object ReviewManagerFactory {
    @JvmStatic fun create(context: Context) = ReviewManager()
}
