// Stand-in for Google Mobile Ads app open ads (com.google.android.gms.ads.appopen): the ad service can't be
// reached here; a load is filled locally and a show is shown, paid for and dismissed on the main looper.
// Tests steer it with AppOpenAd.failNextLoad / failNextShow / revenueMicros.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.post

class AppOpenAd private constructor() {
    private var paidListener: OnPaidEventListener? = null
    private var shown = false
    var fullScreenContentCallback: FullScreenContentCallback? = null
    val responseInfo = ResponseInfo(AdapterResponseInfo("AdMob"))

    fun setOnPaidEventListener(listener: OnPaidEventListener?) { paidListener = listener }

    /** An ad shows once: showed, impression with its paid event, then dismissed. */
    fun show(activity: Activity) {
        val error = (failNextShow ?: if (shown) AdError(1, "The ad has already been shown.", DOMAIN) else null)
            .also { failNextShow = null }
        shown = true
        if (error != null) return post { fullScreenContentCallback?.onAdFailedToShowFullScreenContent(error) }
        val value = AdValue(revenueMicros, "USD", AdValue.PrecisionType.PRECISE)
        post { fullScreenContentCallback?.onAdShowedFullScreenContent() }
        post { fullScreenContentCallback?.onAdImpression(); paidListener?.onPaidEvent(value) }
        post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        private const val DOMAIN = "com.google.android.gms.ads"

        /** The next load fails with this error; cleared when used. */
        @JvmField var failNextLoad: LoadAdError? = null
        /** The next show fails with this error; cleared when used. */
        @JvmField var failNextShow: AdError? = null
        /** Revenue (micros of USD) of the paid event of each shown ad. */
        @JvmField var revenueMicros = 0L

        @JvmStatic fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            val error = failNextLoad.also { failNextLoad = null }
            post { if (error != null) callback.onAdFailedToLoad(error) else callback.onAdLoaded(AppOpenAd()) }
        }
    }
}
