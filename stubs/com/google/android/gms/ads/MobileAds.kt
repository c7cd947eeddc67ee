// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the ad service can't be reached here;
// initialization and the app open ads (appopen.AppOpenAd) are answered locally on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

object MobileAds {
    /** Set by openAdInspector: the mediation debugger was asked for. */
    @JvmField var adInspectorOpened = false

    @JvmStatic fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        post { listener.onInitializationComplete(InitializationStatus()) }

    // No inspector UI here: it is recorded as opened and answers closed, without error.
    @JvmStatic fun openAdInspector(context: Context, listener: OnAdInspectorClosedListener) {
        adInspectorOpened = true
        post { listener.onAdInspectorClosed(null) }
    }
}

fun interface OnAdInspectorClosedListener {
    fun onAdInspectorClosed(error: AdError?)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "$domain $code: $message"
}

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

class AdValue(val valueMicros: Long, val currencyCode: String, val precisionType: Int) {
    object PrecisionType {
        const val UNKNOWN = 0
        const val ESTIMATED = 1
        const val PUBLISHER_PROVIDED = 2
        const val PRECISE = 3
    }
}

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

open class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

class AdapterResponseInfo(val adSourceName: String)

class ResponseInfo(val loadedAdapterResponseInfo: AdapterResponseInfo?)
