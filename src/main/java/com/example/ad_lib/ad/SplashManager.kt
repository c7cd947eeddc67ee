package com.example.ad_lib.ad

import ads.appopen.AppOpenManager
import ads.config.AdConfigFetcher
import app.ad.splash.AdListener
import app.ad.splash.AdSlot
import app.ads.AdCallback
import app.ads.AdManager2
import app.analytics.DebugLog
import app.strings.StringDecoder

// The splash's events reach the host through the same AdCallback as other ads.
private val splashReporter = AdCallback(StringDecoder.decode("", ""))

/**
 * The splash (app-open) ad: shown when ready, else loaded with the config's splash ids and shown once loaded.
 */
object SplashManager : AdListener by splashReporter {
    // A splash request waits for the remote config (its splash ids) for at most 3 s.
    var isWaitingConfig = false
    var lastRequestTime = 0L

    private val appOpenAd = AppOpenManager()
    private var adShowing = false
    private var pendingPlacement: String? = null

    fun setAdShowing(showing: Boolean) {
        adShowing = showing
    }

    fun isSplashAdReady(): Boolean = appOpenAd.isReady()

    fun setPositionAndLoad(placement: String) = showSplashAt(false, placement)

    // The remote config came in while a splash request waited for it.
    fun checkSplashConditions() {
        isWaitingConfig = false
        pendingPlacement?.let { showSplashAt(false, it) }
    }

    // onlyIfReady: shows a loaded splash in place of an ad that timed out, without loading one.
    fun showSplashAt(onlyIfReady: Boolean, placement: String) {
        if (adShowing || AdManager2.isSplashAdDisable()) {
            DebugLog.logMessage("splash not shown: showing or disabled")
            return
        }
        if (isSplashAdReady()) {
            pendingPlacement = null
            appOpenAd.show(placement)
            return
        }
        if (onlyIfReady) return
        pendingPlacement = placement
        val ids = AdConfigFetcher.splashIds
        if (ids.isNullOrEmpty()) {
            isWaitingConfig = true
            lastRequestTime = System.currentTimeMillis()
            return
        }
        appOpenAd.load(ids[0].splashId, this)
    }

    override fun onLoaded(adSlot: AdSlot?, eCPM: Float?) {
        splashReporter.onLoaded(adSlot, eCPM)
        pendingPlacement?.let { showSplashAt(false, it) }
    }

    override fun onShow(placementType: String?) {
        adShowing = true
        splashReporter.onShow(placementType)
    }

    override fun onShowFailed(errorCode: Int?, message: String?, placementType: String?) {
        adShowing = false
        splashReporter.onShowFailed(errorCode, message, placementType)
    }

    override fun onClose(reward: Boolean, placementType: String?) {
        adShowing = false
        splashReporter.onClose(reward, placementType)
    }
}
