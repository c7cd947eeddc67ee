package ads

import app.ad.splash.AdListener
import app.ad.splash.AdSlot
import adcore.AdState
import adcore.ShowReporter
import manager.AdManager
import app.analytics.DebugLog
import app.analytics.MainThread
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import decoder.StringDecoder

// ── InterstitialAdManager.kt ──────────────────────────────────────────────────
class InterstitialAdManager : ShowReporter(), LevelPlayInterstitialListener {

    init {
        IronSource.setLevelPlayInterstitialListener(this)
    }

    private fun loadInterstitial() {
        IronSource.loadInterstitial()
    }

    override fun showAd(placementId: String, callback: AdListener?) {
        this.placementId = placementId
        this.callback = callback

        if (isReady()) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
            return
        }
        if (status == AdState.LOADING) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
            return
        }

        startTimeout()
        status = AdState.LOADING
        startTime = System.currentTimeMillis()

        val act = AdManager.currentActivity.get()
        if (act != null) {
            MainThread.post { loadInterstitial() }
            callback?.onAdLoading()
        } else {
            cancelTimer()
            callback?.onAdShowFailed(999999, StringDecoder.decode("", ""))
        }
    }

    override fun showInterstitial(placementId: String) {
        if (isReady()) {
            IronSource.showInterstitial()
        } else {
            callback?.onAdShowFailed(999999, StringDecoder.decode("", ""))
        }
    }

    override fun retryLoad() {
        showAd(placementId, callback)
    }

    override fun isReady(): Boolean {
        val ready = IronSource.isInterstitialReady()
        if (ready) status = AdState.READY
        return ready
    }

    override fun onAdReady(adInfo: AdInfo?) {
        cancelTimer()
        status = AdState.READY
        val elapsed = System.currentTimeMillis() - startTime
        callback?.onAdReady(this, AdSlot.toSeconds(elapsed))
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        cancelTimer()
        status = AdState.IDLE
        val elapsed = System.currentTimeMillis() - startTime
        callback?.onAdLoadFailed(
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
        callback?.onAdShown(StringDecoder.decode("", ""))
    }

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
        cancelTimer()
        status = AdState.IDLE
        callback?.onAdShowFailed(error?.errorCode, error?.errorMessage)
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        callback?.onAdClicked(StringDecoder.decode("", ""))
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        cancelTimer()
        status = AdState.IDLE
        callback?.onAdClosed(StringDecoder.decode("", ""))
        callback?.onAdFinished(true, StringDecoder.decode("", ""))
    }
}
