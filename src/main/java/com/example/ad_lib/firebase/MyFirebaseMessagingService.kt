/*
 * Handles Firebase Cloud Messaging callbacks for the ad library. A message with a data payload
 * enqueues a one-time MyWorker job, and a message with a notification payload is shown as a system
 * notification that opens AdManager2's launch intent when one exists. The two checks are
 * independent, so a message carrying both does both. A refreshed token is passed to AdManager2's
 * callback when it is non-empty.
 */
package com.example.ad_lib.firebase

import app.strings.StringDecoder

import app.ads.AdManager2

import app.analytics.DebugLog

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.example.ad_lib.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        init {
            StringDecoder.decode("", "")
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        DebugLog.logMessage(StringDecoder.decode("", "") + remoteMessage.from)
        if (remoteMessage.data.isNotEmpty()) {
            DebugLog.logMessage(StringDecoder.decode("", "") + remoteMessage.from)
            // The request has no constraints or input data, and WorkManager runs it later, outside
            // this callback.
            val myWorkRequest = OneTimeWorkRequest.Builder(MyWorker::class.java).build()
            WorkManager.getInstance(this).beginWith(myWorkRequest).enqueue()
        }
        remoteMessage.notification?.let {
            DebugLog.logMessage(StringDecoder.decode("", "") + remoteMessage.from)
            // The same channel id goes to the builder and to the channel registered below, so the
            // notification is posted on that channel.
            val channelId = getString(R.string.default_notification_channel_id)
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder =
                NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(it.title)
                    .setContentText(it.body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
            // When this is null the notification is still shown, but it has no content intent and
            // tapping it opens nothing.
            val intent = AdManager2.getLaunchIntent()
            if (intent != null) {
                // With CLEAR_TOP, if the target activity is already in the task, the activities
                // above it are finished instead of a new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Request code 0 with no update flag means a matching existing PendingIntent is
                // reused. FLAG_IMMUTABLE stops other apps from filling in the intent.
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                notificationBuilder.setContentIntent(pendingIntent)
            }
            val notificationManager =
                getSystemService(StringDecoder.decode("", "")) as NotificationManager
            // Registering a channel whose id already exists does not create a second one; only its
            // name and description can be updated.
            val channel = NotificationChannel(
                channelId,
                StringDecoder.decode("", ""),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
            // A fixed id of 0 makes each new notification replace the previous one instead of
            // stacking.
            val notificationId = 0
            notificationManager.notify(notificationId, notificationBuilder.build())
        }
    }

    override fun onNewToken(s: String) {
        DebugLog.logMessage(StringDecoder.decode("", "") + s)
        // Empty tokens are dropped, and a null callBack makes the safe call do nothing.
        if (!TextUtils.isEmpty(s)) {
            AdManager2.callBack?.onFCMTokenCallBack(true, s, null)
        }
    }
}
