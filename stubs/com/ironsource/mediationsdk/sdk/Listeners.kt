// Stand-in for the ironSource mediation SDK's listener interfaces (com.ironsource.mediationsdk.sdk):
// called by the local stand-in in com.ironsource.mediationsdk.IronSource.
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

fun interface InitializationListener {
    fun onInitializationComplete()
}

interface LevelPlayInterstitialListener {
    fun onAdReady(adInfo: AdInfo?)
    fun onAdLoadFailed(error: IronSourceError?)
    fun onAdOpened(adInfo: AdInfo?)
    fun onAdShowSucceeded(adInfo: AdInfo?)
    fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?)
    /**
     * No ad in this stub can be tapped, so onAdClicked is never called, unlike the real SDK.
     */
    fun onAdClicked(adInfo: AdInfo?)
    fun onAdClosed(adInfo: AdInfo?)
}

interface LevelPlayRewardedVideoListener {
    fun onAdAvailable(info: AdInfo?)
    fun onAdUnavailable()
    fun onAdShowFailed(error: IronSourceError?, info: AdInfo?)
    fun onAdOpened(info: AdInfo?)
    fun onAdClosed(info: AdInfo?)
    fun onAdClicked(placement: Placement?, info: AdInfo?)
    fun onAdRewarded(placement: Placement?, info: AdInfo?)
}

interface LevelPlayBannerListener {
    fun onAdLoaded(adInfo: AdInfo?)
    fun onAdLoadFailed(error: IronSourceError?)
    fun onAdClicked(adInfo: AdInfo?)
    fun onAdScreenPresented(adInfo: AdInfo?)
    fun onAdLeftApplication(adInfo: AdInfo?)
    fun onAdScreenDismissed(adInfo: AdInfo?)
}
