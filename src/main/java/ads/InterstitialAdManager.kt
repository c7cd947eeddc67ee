/*
 * Wraps the IronSource LevelPlay interstitial SDK behind AdSlot and relays each stage to an
 * AdListener. load guards against duplicate requests, starts the slot timer and posts the SDK load
 * to the main thread. The SDK callbacks below then cancel that timer, set status and report the
 * results.
 */
package ads

import app.ad.splash.AdListener
import app.ad.splash.AdSlot
import app.ad.splash.AdState
import app.ads.AdManager2
import app.analytics.DebugLog
import app.analytics.MainThread
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import app.strings.StringDecoder

class InterstitialAdManager : AdSlot(), LevelPlayInterstitialListener {

    /**
     * Registers this instance as the SDK's interstitial listener at construction, so the callbacks
     * below arrive here.
     */
    init {
        IronSource.setLevelPlayInterstitialListener(this)
    }

    private fun loadInterstitial() {
        IronSource.loadInterstitial()
    }

    override fun load(placementId: String?, callback: AdListener?) {
        this.slotName = placementId
        this.callback = callback

        // isReady is checked before the LOADING guard because it also sets status to READY when
        // the SDK already holds an ad. In either case no new request is started.
        if (isReady()) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
            return
        }
        if (status == AdState.LOADING) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
            return
        }

        scheduleLoad()
        status = AdState.LOADING
        // onAdReady and onAdLoadFailed read startTime to measure how long the load took.
        startTime = System.currentTimeMillis()

        val act = AdManager2.currentActivity.get()
        if (act != null) {
            MainThread.post { loadInterstitial() }
            // onRequest fires right after the load is posted, not when the ad arrives.
            callback?.onRequest()
        } else {
            // Without a current activity, the timer started above is cancelled and the failure is
            // reported with code 999999 and no elapsed time.
            cancelTimer()
            callback?.onLoadFailed(999999, StringDecoder.decode("", ""), null)
        }
    }

    override fun show(placement: String?) {
        if (isReady()) {
            IronSource.showInterstitial()
        } else {
            callback?.onShowFailed(999999, StringDecoder.decode("", ""), null)
        }
    }

    override fun onTimeout() {
        load(slotName, callback)
    }

    override fun isReady(): Boolean {
        val ready = IronSource.isInterstitialReady()
        // This only ever sets READY; a false answer leaves status as it was.
        if (ready) status = AdState.READY
        return ready
    }

    override fun onAdReady(adInfo: AdInfo?) {
        cancelTimer()
        status = AdState.READY
        // For example, a startTime of 1000 and a ready event at 3500 give 2500 ms, which
        // AdSlot.toSeconds converts before onLoaded is called.
        val elapsed = System.currentTimeMillis() - startTime
        callback?.onLoaded(this, AdSlot.toSeconds(elapsed))
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        cancelTimer()
        // Resetting to IDLE lets the next load get past the LOADING guard instead of returning
        // early.
        status = AdState.IDLE
        val elapsed = System.currentTimeMillis() - startTime
        callback?.onLoadFailed(
            error?.errorCode,
            error?.errorMessage,
            AdSlot.toSeconds(elapsed)
        )
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        cancelTimer()
    }

    override fun onAdShowSucceeded(adInfo: AdInfo?) {
        cancelTimer()
        callback?.onShow(StringDecoder.decode("", ""))
    }

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
        cancelTimer()
        status = AdState.IDLE
        callback?.onShowFailed(error?.errorCode, error?.errorMessage, null)
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        callback?.onClick(StringDecoder.decode("", ""))
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        cancelTimer()
        // IDLE after closing means the next load requests a fresh ad unless isReady reports one.
        status = AdState.IDLE
        callback?.onClose(true, StringDecoder.decode("", ""))
    }
}
