// Stand-in for Firebase Cloud Messaging: FCM can't be reached here. The registration token is made
// locally (random, kept for the process); a test sets FirebaseMessaging.tokenFailure to make the token
// task fail. Messages reach the service only when a host or test calls onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onNewToken(s: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(
    val from: String?,
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}

class FirebaseMessaging private constructor() {
    companion object {
        private val instance = FirebaseMessaging()
        /** Set by a test to make the token task fail with it; null = success. */
        @JvmField @Volatile var tokenFailure: Exception? = null
        @JvmStatic fun getInstance() = instance
    }

    private val registrationToken by lazy { UUID.randomUUID().toString() }

    val token: Task<String>
        get() = TaskCompletionSource<String>().apply {
            val e = tokenFailure
            if (e != null) setException(e) else setResult(registrationToken)
        }.task
}
