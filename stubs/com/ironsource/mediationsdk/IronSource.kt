// Stand-in for the ironSource mediation SDK (com.ironsource.*): the ad service can't be reached here;
// requests are filled locally on the main looper. Tests steer it with failNextLoad / failNextShow / revenue.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InitializationListener
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener

private fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

object IronSource {
    enum class AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, BANNER }

    /** The next load (interstitial, rewarded video or banner) fails with this error; cleared when used. */
    @JvmField var failNextLoad: IronSourceError? = null
    /** The next show fails with this error; cleared when used. */
    @JvmField var failNextShow: IronSourceError? = null
    /** Revenue (USD) reported in the impression data of each shown ad. */
    @JvmField var revenue = 0.0
    /** Set by launchTestSuite: the mediation debugger was asked for. */
    @JvmField var testSuiteLaunched = false

    private const val INTERSTITIAL = "interstitial"
    private const val REWARDED = "rewarded_video"
    internal const val BANNER = "banner"

    private var interstitial: LevelPlayInterstitialListener? = null
    private var rewarded: LevelPlayRewardedVideoListener? = null
    private val impressionListeners = mutableListOf<ImpressionDataListener>()
    private var interstitialReady = false
    private var rewardedReady = false

    /**
     * The app key and the ad units are ignored and initialization always completes here, unlike
     * the real SDK, which sets up only the ad units passed to it.
     */
    @JvmStatic fun init(context: Context, appKey: String, listener: InitializationListener, vararg adUnits: AD_UNIT) =
        post { listener.onInitializationComplete() }

    // No ad request leaves this stand-in, so the user id and network state have nothing to go with.
    @JvmStatic fun setUserId(userId: String?) {}
    @JvmStatic fun shouldTrackNetworkState(context: Context, track: Boolean) {}
    /**
     * Both are empty in this stub, unlike the real SDK, which uses these calls to follow the
     * activity's lifecycle.
     */
    @JvmStatic fun onResume(activity: Activity) {}
    @JvmStatic fun onPause(activity: Activity) {}

    // Play services are not here: no advertising id.
    @JvmStatic fun getAdvertiserId(context: Context): String? = null

    /**
     * Only the flag is set; no test suite screen opens, unlike the real SDK.
     */
    @JvmStatic fun launchTestSuite(context: Context) { testSuiteLaunched = true }

    @JvmStatic fun addImpressionDataListener(listener: ImpressionDataListener) { impressionListeners += listener }

    internal fun impression(unit: String, placement: String) {
        // Each impression carries fixed instance and network names here, unlike the real SDK,
        // which names the network and instance that filled the ad.
        val data = ImpressionData(unit, "local", "ironSource", revenue, placement)
        impressionListeners.toList().forEach { it.onImpressionSuccess(data) }
    }

    internal fun takeLoadError() = failNextLoad.also { failNextLoad = null }

    private fun takeShowError(ready: Boolean) =
        (failNextShow ?: if (ready) null else IronSourceError(1, "no ad is ready to show")).also { failNextShow = null }

    @JvmStatic fun setLevelPlayInterstitialListener(listener: LevelPlayInterstitialListener?) { interstitial = listener }

    @JvmStatic fun isInterstitialReady() = interstitialReady

    @JvmStatic fun loadInterstitial() {
        val error = takeLoadError()
        post {
            interstitialReady = error == null
            if (error == null) interstitial?.onAdReady(AdInfo(INTERSTITIAL)) else interstitial?.onAdLoadFailed(error)
        }
    }

    @JvmStatic fun showInterstitial() {
        val error = takeShowError(interstitialReady)
        interstitialReady = false
        if (error != null) return post { interstitial?.onAdShowFailed(error, null) }
        val info = AdInfo(INTERSTITIAL)
        post { interstitial?.onAdOpened(info); impression(INTERSTITIAL, "default") }
        post { interstitial?.onAdShowSucceeded(info) }
        post { interstitial?.onAdClosed(info) }
    }

    @JvmStatic fun setLevelPlayRewardedVideoListener(listener: LevelPlayRewardedVideoListener?) { rewarded = listener }

    @JvmStatic fun isRewardedVideoAvailable() = rewardedReady

    @JvmStatic fun loadRewardedVideo() {
        val error = takeLoadError()
        post {
            rewardedReady = error == null
            if (error == null) rewarded?.onAdAvailable(AdInfo(REWARDED)) else rewarded?.onAdUnavailable()
        }
    }

    @JvmStatic fun showRewardedVideo() {
        val error = takeShowError(rewardedReady)
        rewardedReady = false
        if (error != null) return post { rewarded?.onAdShowFailed(error, null) }
        val info = AdInfo(REWARDED)
        // The placement is always the one named default in this stub, unlike the real SDK, which
        // passes the placement configured for the app.
        val placement = Placement("default")
        post { rewarded?.onAdOpened(info); impression(REWARDED, placement.placementName) }
        post { rewarded?.onAdRewarded(placement, info) }
        post { rewarded?.onAdClosed(info) }
    }

    @JvmStatic fun createBanner(activity: Activity, size: ISBannerSize): IronSourceBannerLayout? =
        IronSourceBannerLayout(activity, size)

    @JvmStatic fun loadBanner(banner: IronSourceBannerLayout?) {
        banner ?: return
        val error = takeLoadError()
        post { banner.answerLoad(error) }
    }

    @JvmStatic fun destroyBanner(banner: IronSourceBannerLayout) = banner.markDestroyed()
}

class ISBannerSize(val width: Int, val height: Int) {
    var isAdaptive = false

    companion object {
        @JvmField val BANNER = ISBannerSize(320, 50)
    }
}

/** The banner view: takes its size's height; presented (with impression data) once loaded and attached. */
class IronSourceBannerLayout(activity: Activity, size: ISBannerSize) : FrameLayout(activity) {
    private var bannerListener: LevelPlayBannerListener? = null
    private var loaded = false
    private var destroyed = false

    /**
     * The banner's height always comes from the size's fixed height, even when isAdaptive is set,
     * unlike real adaptive banners, which take their height from the width.
     */
    init { minimumHeight = (size.height * resources.displayMetrics.density).toInt() }

    fun setLevelPlayBannerListener(listener: LevelPlayBannerListener?) { bannerListener = listener }

    internal fun answerLoad(error: IronSourceError?) {
        if (destroyed) return
        val attached = isAttachedToWindow // else onAttachedToWindow presents it
        loaded = error == null
        if (error != null) {
            bannerListener?.onAdLoadFailed(error)
        } else {
            bannerListener?.onAdLoaded(AdInfo(IronSource.BANNER))
            if (attached) presented()
        }
    }

    internal fun markDestroyed() {
        destroyed = true
        loaded = false
        bannerListener = null
        removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) post { presented() }
    }

    private fun presented() {
        if (!loaded || !isAttachedToWindow) return
        bannerListener?.onAdScreenPresented(AdInfo(IronSource.BANNER))
        IronSource.impression(IronSource.BANNER, "default")
    }
}
