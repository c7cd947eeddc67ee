/*
 * AdSdkInitializer is an AdProvider that starts IronSource mediation and the IronSource ad quality
 * SDK from showAd, then sends each impression's revenue to the debug log, Firebase Analytics, a
 * stored running total and Adjust. The initialized flag is set only by the IronSource init
 * callback, so isLoaded stays false until that callback runs, and every showAd before then repeats
 * the whole setup. Once ready, onSdkReady triggers AdManager.loadAds. The create methods build a
 * new slot object on each call, while preload, dismiss and release do nothing.
 */
package ads

import android.app.Activity
import android.os.Bundle
import app.ad.splash.AdProvider
import app.ad.splash.AdSlot
import app.ads.AdManager
import app.analytics.AnalyticsHelper
import app.analytics.CounterStore
import app.analytics.DebugLog
import app.strings.StringDecoder
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.ironsource.adapters.supersonicads.SupersonicConfig
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData

object AdSdkInitializer : AdProvider() {

    /**
     * Set to true only in onSdkReady and never set back, because release leaves it alone.
     */
    private var initialized = false

    override fun isLoaded(): Boolean = initialized

    override fun preload() {}

    override fun showAd(activity: Activity, appKey: String) {
        if (!initialized) {
            // The IronSource user id is the device's advertiser id as read by IronSource.
            IronSource.setUserId(IronSource.getAdvertiserId(activity))
            // The impression listener and client side callbacks are set before init is called.
            IronSource.addImpressionDataListener { onImpressionData(it) }
            SupersonicConfig.getConfigObj().setClientSideCallbacks(true)
            val builder = ISAdQualityConfig.Builder()
            builder.setTestMode(false)
            builder.setAdQualityInitListener(AdQualityInitListener())
            IronSourceAdQuality.getInstance().initialize(activity, appKey, builder.build())
            // All three ad units are set up in one call, and the callback lambda runs onSdkReady
            // when the SDK finishes.
            IronSource.init(
                activity, appKey, { this.onSdkReady() },
                IronSource.AD_UNIT.REWARDED_VIDEO,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.BANNER
            )
            IronSource.shouldTrackNetworkState(activity, true)
        }
    }

    override fun dismiss() {}

    override fun createRewardVideo(): AdSlot = RewardedAd()

    override fun createInterstitial(): AdSlot = InterstitialAdManager()

    override fun createBanner(): AdSlot = BannerAd()

    override fun release() {}

    /**
     * The flag is set before AdManager.loadAds runs.
     */
    private fun onSdkReady() {
        initialized = true
        val readyTag = StringDecoder.decode("", "")
        DebugLog.logWithTag(DebugLog.TAG, readyTag)
        AdManager.loadAds()
        AnalyticsHelper.onTextStub(StringDecoder.decode("", ""))
    }

    /**
     * Runs once per impression that IronSource reports, doing all of its reporting in a fixed
     * order: log, impression tracking, two Firebase events, the running total, then Adjust.
     */
    private fun onImpressionData(data: ImpressionData) {
        // Revenue is multiplied by 1000 for the log, so 0.00025 prints as 0.25, and a null revenue
        // prints as 0.0.
        DebugLog.logMessage(
            StringDecoder.decode("", "") + data.adUnit +
                StringDecoder.decode("", "") + data.instanceName +
                StringDecoder.decode("", "") + data.adNetwork +
                StringDecoder.decode("", "") + (data.revenue ?: 0.0) * 1000
        )
        val adUnit: String = data.adUnit
        // The ad unit is matched against the known formats; the result is not used.
        when (adUnit.hashCode()) {
            -1396342996 -> adUnit == StringDecoder.decode("", "")
            -1364000502 -> adUnit == StringDecoder.decode("", "")
            604727084 -> adUnit == StringDecoder.decode("", "")
            778580237 -> adUnit == StringDecoder.decode("", "")
            1945574950 -> adUnit == StringDecoder.decode("", "")
        }
        val adNetwork = data.adNetwork ?: StringDecoder.decode("", "")
        AnalyticsHelper.trackImpression(adNetwork, StringDecoder.decode("", ""))
        val analytics: FirebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        // A null revenue counts as 0.0 here and in the running total.
        val revenue = data.revenue ?: 0.0
        bundle.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
        bundle.putString(StringDecoder.decode("", ""), data.adNetwork ?: StringDecoder.decode("", ""))
        bundle.putString(StringDecoder.decode("", ""), data.adUnit ?: StringDecoder.decode("", ""))
        bundle.putString(StringDecoder.decode("", ""), data.instanceName ?: StringDecoder.decode("", ""))
        bundle.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
        bundle.putDouble(StringDecoder.decode("", ""), revenue)
        // Both events are sent with the same bundle object.
        analytics.logEvent(StringDecoder.decode("", ""), bundle)
        analytics.logEvent(StringDecoder.decode("", ""), bundle)
        // Revenue is accumulated until it reaches 0.01, then reported in one event and reset.
        val pendingRevenue = CounterStore.getInstance().getFloat(StringDecoder.decode("", "")) + revenue.toFloat()
        // Worked example: a stored 0.004 plus a revenue of 0.007 makes 0.011, which sends the
        // event with 0.011 and stores 0; a stored 0.004 plus 0.003 makes 0.007, which is stored
        // and no event is sent.
        if (pendingRevenue >= 0.01f) {
            val thresholdBundle = Bundle()
            thresholdBundle.putDouble(StringDecoder.decode("", ""), pendingRevenue.toDouble())
            thresholdBundle.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            analytics.logEvent(StringDecoder.decode("", ""), thresholdBundle)
            CounterStore.getInstance().putFloat(0.0f, StringDecoder.decode("", ""))
        } else {
            CounterStore.getInstance().putFloat(pendingRevenue, StringDecoder.decode("", ""))
        }
        // Adjust receives data.revenue as IronSource gave it, and null network, unit or placement
        // values are replaced with decoded defaults.
        val adRevenue = AdjustAdRevenue(StringDecoder.decode("", ""))
        adRevenue.setRevenue(data.revenue, StringDecoder.decode("", ""))
        adRevenue.setAdRevenueNetwork(data.adNetwork ?: StringDecoder.decode("", ""))
        adRevenue.setAdRevenueUnit(data.adUnit ?: StringDecoder.decode("", ""))
        adRevenue.setAdRevenuePlacement(data.placement ?: StringDecoder.decode("", ""))
        Adjust.trackAdRevenue(adRevenue)
    }

    /**
     * Both callbacks only write to the debug log, and the failure line adds the error and the
     * message.
     */
    private class AdQualityInitListener : ISAdQualityInitListener {
        override fun adQualitySdkInitSuccess() {
            val qualityReadyTag = StringDecoder.decode("", "")
            DebugLog.logWithTag(DebugLog.TAG, qualityReadyTag)
        }

        override fun adQualitySdkInitFailed(error: ISAdQualityInitError, message: String) {
            val qualityFailedTag = StringDecoder.decode("", "")
            DebugLog.logWithTag(DebugLog.TAG, qualityFailedTag + error + StringDecoder.decode("", "") + message)
        }
    }
}
