// Stand-in for the Adjust SDK: Adjust's servers can't be reached here. Tracked events and ad revenue are
// kept in memory (Adjust.events, Adjust.adRevenues). Attribution can't be asked of the server: on
// onCreate with a non-empty app token the listener gets Adjust.attribution (settable by a test; default
// organic: no campaign, no creative) on the main looper; with an empty token, nothing.
package com.adjust.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

fun interface OnAttributionChangedListener { fun onAttributionChanged(attribution: AdjustAttribution?) }

class AdjustAttribution(@JvmField var campaign: String? = null, @JvmField var creative: String? = null)

class AdjustConfig(val context: Context, val appToken: String?, val environment: String?) {
    companion object { const val ENVIRONMENT_PRODUCTION = "production" }
    var appSecret: LongArray? = null; private set
    var attributionListener: OnAttributionChangedListener? = null; private set

    fun setAppSecret(secretId: Long, info1: Long, info2: Long, info3: Long, info4: Long) {
        appSecret = longArrayOf(secretId, info1, info2, info3, info4)
    }
    fun setOnAttributionChangedListener(listener: OnAttributionChangedListener?) { attributionListener = listener }
}

class AdjustEvent(val token: String?) {
    var revenue: Double? = null; private set
    var currency: String? = null; private set
    fun setRevenue(revenue: Double, currency: String) { this.revenue = revenue; this.currency = currency }
}

class AdjustAdRevenue(val source: String?) {
    var revenue: Double? = null; private set
    var currency: String? = null; private set
    var network: String? = null; private set
    var unit: String? = null; private set
    var placement: String? = null; private set
    fun setRevenue(revenue: Double?, currency: String?) { this.revenue = revenue; this.currency = currency }
    fun setAdRevenueNetwork(network: String?) { this.network = network }
    fun setAdRevenueUnit(unit: String?) { this.unit = unit }
    fun setAdRevenuePlacement(placement: String?) { this.placement = placement }
}

object Adjust {
    @JvmField @Volatile var attribution: AdjustAttribution = AdjustAttribution()
    @JvmField val events: MutableList<AdjustEvent> = java.util.Collections.synchronizedList(ArrayList())
    @JvmField val adRevenues: MutableList<AdjustAdRevenue> = java.util.Collections.synchronizedList(ArrayList())
    @Volatile var config: AdjustConfig? = null; private set
    @Volatile var isResumed = false; private set

    @JvmStatic fun onCreate(config: AdjustConfig) {
        this.config = config
        val listener = config.attributionListener ?: return
        if (config.appToken.isNullOrEmpty()) return
        val answer = attribution
        Handler(Looper.getMainLooper()).post { listener.onAttributionChanged(answer) }
    }
    @JvmStatic fun onResume() { isResumed = true }
    @JvmStatic fun onPause() { isResumed = false }
    @JvmStatic fun trackEvent(event: AdjustEvent) { events += event }
    @JvmStatic fun trackAdRevenue(adRevenue: AdjustAdRevenue) { adRevenues += adRevenue }
}
