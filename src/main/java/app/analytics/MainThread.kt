package app.analytics

import android.os.Handler
import android.os.Looper

object MainThread {
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    // Runs at once on the main thread, else posts to it.
    @JvmStatic
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }
}
