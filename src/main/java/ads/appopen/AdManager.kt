/*
 * Acts as a singleton ad provider that starts the Google Mobile Ads SDK and records ad revenue.
 * `initialize` starts the SDK only while `initialized` is false. The completion callback sets that
 * flag, which is what `isLoaded` reports, and then asks `app.ads.AdManager` to load ads.
 * `logAdRevenue` logs each paid event to Firebase Analytics and adds its amount to a stored
 * running total. When that total reaches the threshold, it logs a second event and resets the
 * total.
 */
package ads.appopen

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.ad.splash.AdProvider
import app.ad.splash.AdSlot
import app.analytics.AnalyticsHelper
import app.analytics.DebugLog
import app.analytics.CounterStore
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import app.strings.StringDecoder

object AdManager : AdProvider() {

    private const val REVENUE_THRESHOLD_USD = 0.01f

    @JvmField
    var initialized = false
    /**
     * Reports whether the SDK initialization callback has run, not whether any ad is loaded.
     */
    override fun isLoaded(): Boolean = initialized

    @JvmStatic
    fun initialize(context: Context) {
        if (!initialized) {
            MobileAds.initialize(context) { onInitialized(it) }
        }
    }

    @JvmStatic
    fun onInitialized(initStatus: InitializationStatus) {
        // Set before ads are requested, so `isLoaded` is already true while `loadAds` runs.
        initialized = true
        DebugLog.logMessage(StringDecoder.decode("", ""))
        app.ads.AdManager.loadAds()
        AnalyticsHelper.onTextStub(StringDecoder.decode("", ""))
    }

    // ── Revenue tracking ──

    @JvmStatic
    fun logAdRevenue(adValue: AdValue) {
        val analytics = Firebase.analytics
        val valueMicros = adValue.valueMicros
        // Converts micros to whole units, for example 15000 micros becomes 0.015.
        val valueUsd = valueMicros / 1000000.0

        val params = Bundle().apply {
            putDouble(StringDecoder.decode("", ""), valueUsd)
            putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            // Records how exact the amount is, and the `else` branch catches precision values
            // other than the four listed.
            putString(StringDecoder.decode("", ""), when (adValue.precisionType) {
                AdValue.PrecisionType.UNKNOWN -> StringDecoder.decode("", "")
                AdValue.PrecisionType.ESTIMATED -> StringDecoder.decode("", "")
                AdValue.PrecisionType.PUBLISHER_PROVIDED -> StringDecoder.decode("", "")
                AdValue.PrecisionType.PRECISE -> StringDecoder.decode("", "")
                else -> StringDecoder.decode("", "")
            })
        }
        analytics.logEvent(StringDecoder.decode("", ""), params)

        // Revenue is accumulated until it reaches the threshold, then reported and reset
        val pref = CounterStore.getInstance()
        // The total is stored as a Float, so it is rounded to float precision. For example, a
        // stored 0.004 plus 0.003 gives 0.007, which is below 0.01 and is saved; a further 0.005
        // gives 0.012, which is logged and then reset.
        val accumulated = pref.getFloat(StringDecoder.decode("", "")) + valueUsd.toFloat()

        if (accumulated >= REVENUE_THRESHOLD_USD) {
            val thresholdParams = Bundle().apply {
                putDouble(StringDecoder.decode("", ""), accumulated.toDouble())
                putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            }
            analytics.logEvent(StringDecoder.decode("", ""), thresholdParams)
            // Resets to zero, so the 0.002 above the threshold in that example is not carried into
            // the next total.
            pref.putFloat(0f, StringDecoder.decode("", ""))
        } else {
            pref.putFloat(accumulated, StringDecoder.decode("", ""))
        }
    }

    // ── AdProvider abstract members ──

    override fun createBanner(): AdSlot? = null
    /**
     * This provider creates no slots, so callers get null for every format.
     */
    override fun createInterstitial(): AdSlot? = null
    override fun createRewardVideo(): AdSlot? = null
    /**
     * Showing only makes sure the SDK initialization has started.
     */
    override fun showAd(activity: Activity, placement: String) {
        initialize(activity)
    }
    override fun preload() {}
    override fun dismiss() {}
    override fun release() {}
}
