package ads.appopen

import android.app.Activity
import android.text.TextUtils
import app.ad.splash.AdListener
import app.ad.splash.AdSlot
import app.ad.splash.ErrorLogger
import app.ads.AdState
import app.analytics.AdErrorCode
import app.analytics.AnalyticsHelper
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import strings.StringDecoder
import java.util.Date

// A loaded app open ad is considered stale after four hours
private const val FOUR_HOURS_MILLIS = 14400000L

class AppOpenManager : ErrorLogger() {
    private var appOpenAd: AppOpenAd? = null
    private var loadTime = 0L

    override fun isAdAvailable(): Boolean {
        return if (appOpenAd != null && Date().time - loadTime < FOUR_HOURS_MILLIS) {
            true
        } else {
            false
        }
    }

    override fun load(adUnitId: String?, callback: AdListener?) {
        if (TextUtils.isEmpty(adUnitId)) {
            AdListener.AdListenerDefaults.handleEvent(callback, null, null, 7)
            AnalyticsHelper.trackEventFull(
                AdErrorCode.unknown,
                null,
                999999,
                StringDecoder.decode("", ""),
                null, 18
            )
            return
        }

        setRequestStartTime(System.currentTimeMillis())
        setAdUnitId(adUnitId)
        setCallback(callback)

        val request = AdRequest.Builder().build()

        AppOpenAd.load(AdState.application, adUnitId!!, request, object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
                appOpenAd?.setOnPaidEventListener { logPaidEvent(it) }
                loadTime = Date().time
                callback?.onLoaded(this@AppOpenManager, AdSlot.toSeconds(System.currentTimeMillis() - getRequestStartTime()))
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                callback?.onLoadFailed(loadAdError.code, loadAdError.message, AdSlot.toSeconds(System.currentTimeMillis() - getRequestStartTime()))
            }
        })
        callback?.onRequest()
    }

    override fun show(placement: String) {
        val activity = AdState.getCurrentActivityRef().get() as Activity?

        if (activity != null && isAdAvailable()) {
            appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    appOpenAd = null
                    listener?.onDismissed(true, placement)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    appOpenAd = null
                    listener?.onShowFailed(adError.code, adError.message, placement)
                }

                override fun onAdImpression() {
                    listener?.onImpression(placement)
                }

                override fun onAdShowedFullScreenContent() {}

                override fun onAdClicked() {
                    listener?.onClick(placement)
                }
            }

            appOpenAd?.show(activity)
        }
    }

    override fun destroy() {}

    private fun logPaidEvent(adValue: AdValue) {
        val tag = StringDecoder.decode("", "")
        adValue.valueMicros
        AnalyticsHelper.onPairIgnored(tag, StringDecoder.decode("", ""))
        AdManager.logAdRevenue(adValue)

        val responseInfo = appOpenAd?.responseInfo?.loadedAdapterResponseInfo
        val adjustAdRevenue = AdjustAdRevenue(StringDecoder.decode("", ""))
        adjustAdRevenue.setRevenue(adValue.valueMicros / 1000000.0, adValue.currencyCode)
        adjustAdRevenue.setAdRevenueNetwork(responseInfo?.adSourceName ?: StringDecoder.decode("", ""))
        Adjust.trackAdRevenue(adjustAdRevenue)
    }
}
