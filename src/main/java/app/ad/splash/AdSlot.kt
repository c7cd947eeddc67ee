/*
 * Base class for one loadable ad unit, holding its status, countdown, start time, callback and
 * name, while subclasses supply loading, showing, timeout and readiness. scheduleLoad posts to the
 * main thread a restart of a 60-second countdown. When that countdown finishes, a slot still
 * WAITING is returned to IDLE.
 */
package app.ad.splash

import app.strings.StringDecoder
import android.os.CountDownTimer
import app.analytics.DebugLog
import app.analytics.MainThread
import kotlin.math.roundToInt

abstract class AdSlot {

    var status: AdState = AdState.IDLE
    var timer: Countdown? = null
    var startTime = 0L
    var callback: AdListener? = null
    var slotName: String? = null

    abstract fun load(placement: String?, listener: AdListener?)
    abstract fun show(placement: String?)
    abstract fun onTimeout()
    abstract fun isReady(): Boolean

    companion object {
        /**
         * The old timer is cancelled before it is replaced, so each slot has at most one countdown
         * running.
         */
        private fun startCountdown(slot: AdSlot) {
            slot.timer?.cancel()
            slot.timer = Countdown(slot)
            slot.timer?.start()
        }

        fun toSeconds(m: Long): Float {
            // Negative input counts as 0. For 1234 ms: 1.234 s, times 100 is 123.4, which rounds
            // to 123, so the result is 1.23.
            return ((if (m < 0L) 0L
            else m).toFloat() / 1000.0f * 100f).roundToInt() / 100f
        }
    }

    open fun destroy() {}

    fun cancelTimer() {
        timer?.cancel()
    }

    fun scheduleLoad() {
        MainThread.post(Runnable {
            startCountdown(this);
        })
    }


    class Countdown(private val slot: AdSlot) :
        CountDownTimer(60000L, 1000L) {
        override fun onFinish() {
            // A slot in any status other than WAITING keeps its status when the countdown ends.
            if (slot.status == AdState.WAITING) {
                DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
                slot.status = AdState.IDLE
            }
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }
}
