/*
 * Runs as the background job that MyFirebaseMessagingService enqueues for data messages. It writes
 * one debug log line and returns success, so WorkManager does not retry it.
 */
package com.example.ad_lib.firebase

import app.strings.StringDecoder

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

class MyWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        Log.d(LOG_TAG, StringDecoder.decode("", ""))
        return Result.success()
    }

    companion object {
        @JvmField
        val LOG_TAG: String = StringDecoder.decode("", "")
    }
}
