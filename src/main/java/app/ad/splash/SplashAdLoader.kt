/*
 * SplashAdLoader handles one ad unit. loadAd finds the provider for the configured format in
 * AdController, gets an AdSlot from it through routeEvent, and loads that slot with an
 * AdEventRelay. For splash loads it also starts a 10 second CountDownTimer on the main thread, and
 * when that timer ends it clears loading, sets timedOut, reports a show failure to the stored
 * listener and hides the loading dialog. updatePlacement shows a ready slot at once, or restarts
 * the timer and waits. The companion functions read and change this state from outside the object.
 */
package app.ad.splash

import android.os.CountDownTimer
import app.ads.AdController
import app.ads.AdManager2
import app.analytics.DebugLog
import app.analytics.MainThread
import app.strings.StringDecoder
import com.example.ad_lib.ad.SplashManager
import com.example.ad_lib.sdk.bean.AdConfigBean

class SplashAdLoader(
    val adUnitId: String,
    var placement: String,
    private val config: AdConfigBean?
) {
    /**
     * Stored by loadAd so that the timer's onFinish can report a failure later.
     */
    private var callback: AdListener? = null
    var adLoader: AdSlot? = null
    var failureCount: Double = 0.0
    var loading: Boolean = false
    var timer: CountDownTimer? = null
    var timedOut: Boolean = false
    fun isAdReady(): Boolean = adLoader?.isReady() ?: false

    fun markTimedOut() {
        timedOut = true
    }

    fun scheduleTimer() {
        MainThread.post({ startTimer(this) })
    }

    /**
     * isSplash decides how config errors are reported: onShowFailed with the placement for splash
     * loads, and onLoadFailed with null otherwise. Both use code 999999, and both return before
     * any slot is created.
     */
    fun loadAd(adEventBridge: AdListener, isSplash: Boolean) {
        loading = isSplash
        callback = adEventBridge
        val adFormat = config?.business
        if (adFormat == null) {
            if (isSplash) adEventBridge.onShowFailed(999999, StringDecoder.decode("", ""), placement)
            else adEventBridge.onLoadFailed(999999, StringDecoder.decode("", ""), null)
            DebugLog.logMessage(StringDecoder.decode("", ""))
            return
        }
        val adPosition = config?.adPosition
        val provider = AdController.getSdkInstances()[adFormat]
        if (provider == null) {
            if (isSplash) adEventBridge.onShowFailed(999999, StringDecoder.decode("", "") + adFormat, placement)
            else adEventBridge.onLoadFailed(999999, StringDecoder.decode("", "") + adFormat, null)
            DebugLog.logMessage(StringDecoder.decode("", "") + adFormat)
            return
        }
        adLoader = provider.routeEvent(adUnitId)
        val loaderCb = AdEventRelay(adFormat, this, adEventBridge)
        // The timer is posted before load starts, so the countdown also covers the load.
        if (isSplash) scheduleTimer()
        adLoader?.load(adPosition!!, loaderCb)
    }

    /**
     * If the slot is ready, the timer is cancelled and the ad is shown at the new placement. If
     * not, the timer is restarted, loading is set to true and the slot's onTimeout is called.
     */
    fun updatePlacement(newPlacement: String) {
        placement = newPlacement
        if (isAdReady()) {
            loading = false
            timer?.cancel()
            adLoader?.show(newPlacement)
        } else {
            scheduleTimer()
            loading = true
            adLoader?.onTimeout()
        }
    }

    companion object {
        /**
         * Any earlier timer is cancelled first, so each loader has one countdown running, and
         * timedOut is cleared for the new attempt.
         */
        fun startTimer(self: SplashAdLoader) {
            self.timedOut = false
            self.timer?.cancel()
            val timerMillis: Long = 10_000L
            val tickMillis: Long = 1000L
            self.timer = object : CountDownTimer(timerMillis, tickMillis) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    self.loading = false
                    self.markTimedOut()
                    self.callback?.onShowFailed(999999, StringDecoder.decode("", ""), self.placement)
                    AdManager2.hideLoadingDialog()
                    // For one particular placement, the splash is shown again after the timeout.
                    if (self.placement == StringDecoder.decode("", "")) {
                        SplashManager.showSplashAt(true, StringDecoder.decode("", ""))
                    }
                }
            }
            self.timer?.start()
        }

        fun cancelTimer(self: SplashAdLoader) {
            self.timer?.cancel()
        }

        fun getAdUnitId(self: SplashAdLoader) = self.adUnitId
        fun getPlacement(self: SplashAdLoader) = self.placement
        fun getAdLoader(self: SplashAdLoader) = self.adLoader
        fun isLoading(self: SplashAdLoader) = self.loading
        fun clearLoading(self: SplashAdLoader) { self.loading = false }
    }
}
