// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): the vendor
// library isn't available here. A Task is completed once through a TaskCompletionSource; its listeners
// run on the main looper once it is complete (at once if it already is).
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }
fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T> internal constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val waiting = ArrayList<Runnable>()
    private var done = false
    private var value: T? = null
    private var error: Exception? = null

    val isComplete: Boolean get() = synchronized(this) { done }
    val isSuccessful: Boolean get() = synchronized(this) { done && error == null }
    val exception: Exception? get() = synchronized(this) { error }

    /** The result; throws if the task is not complete or has failed. */
    @Suppress("UNCHECKED_CAST")
    val result: T get() = synchronized(this) {
        check(done) { "Task is not yet complete" }
        error?.let { throw RuntimeException(it) }
        value as T
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = whenDone { listener.onComplete(this) }
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = whenDone { if (isSuccessful) listener.onSuccess(result) }
    fun addOnFailureListener(listener: OnFailureListener): Task<T> = whenDone { exception?.let(listener::onFailure) }

    private fun whenDone(action: Runnable): Task<T> {
        synchronized(this) { if (!done) { waiting += action; return this } }
        main.post(action)
        return this
    }

    internal fun complete(result: T?, e: Exception?) {
        val run = synchronized(this) {
            check(!done) { "Task is already complete" }
            done = true; value = result; error = e
            waiting.toList().also { waiting.clear() }
        }
        run.forEach { main.post(it) }
    }
}

/** Makes a Task and completes it once, with a result or an exception. */
class TaskCompletionSource<T> {
    val task = Task<T>()
    fun setResult(result: T) = task.complete(result, null)
    fun setException(e: Exception) = task.complete(null, e)
}
