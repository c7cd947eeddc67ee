/*
 * Wraps one Google app open ad as an `AdSlot`. `load` requests an ad, keeps it together with the
 * time it loaded, and reports the result to the `AdListener`. `isReady` requires that the ad
 * exists and is under four hours old. `show` attaches full-screen callbacks and displays the ad on
 * the current activity. Dismissal or a show failure clears the ad, so another `load` is needed.
 * Paid events are sent to `AnalyticsHelper`, `AdManager.logAdRevenue` and Adjust.
 */
package ads.appopen

import android.text.TextUtils
import app.ad.splash.AdListener
import app.ad.splash.AdSlot
import app.ads.AdManager2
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
import app.strings.StringDecoder
import java.util.Date

// A loaded app open ad is considered stale after four hours
private const val FOUR_HOURS_MILLIS = 14400000L

class AppOpenManager : AdSlot() {
    private var appOpenAd: AppOpenAd? = null
    private var loadTime = 0L

    override fun isReady(): Boolean {
        // An ad loaded 3h59m ago is ready, but one loaded exactly four hours ago is not.
        return appOpenAd != null && Date().time - loadTime < FOUR_HOURS_MILLIS
    }

    override fun load(adUnitId: String?, callback: AdListener?) {
        // `TextUtils.isEmpty` is true for both null and "", so no request is made. The listener
        // gets a failure with no code, message or time.
        if (TextUtils.isEmpty(adUnitId)) {
            callback?.onLoadFailed(null, null, null)
            AnalyticsHelper.trackEventFull(
                AdErrorCode.unknown,
                null,
                999999,
                StringDecoder.decode("", ""),
                null, 18
            )
            return
        }

        // Keeps the start time, unit id and listener in fields that `AdSlot` declares, so that
        // `onTimeout` can reload and the callbacks can measure elapsed time.
        startTime = System.currentTimeMillis()
        slotName = adUnitId
        this.callback = callback

        val request = AdRequest.Builder().build()

        // The `!!` holds because the `isEmpty` check above ruled out null.
        AppOpenAd.load(AdManager2.application, adUnitId!!, request, object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
                // The paid listener is attached when the ad loads, so every revenue event from
                // this ad reaches `logPaidEvent`.
                appOpenAd?.setOnPaidEventListener { logPaidEvent(it) }
                loadTime = Date().time
                callback?.onLoaded(this@AppOpenManager, AdSlot.toSeconds(System.currentTimeMillis() - startTime))
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                callback?.onLoadFailed(loadAdError.code, loadAdError.message, AdSlot.toSeconds(System.currentTimeMillis() - startTime))
            }
        })
        // Called right after the asynchronous load starts, whether the load later succeeds or
        // fails.
        callback?.onRequest()
    }

    override fun show(placement: String?) {
        val activity = AdManager2.currentActivity.get()

        // With no current activity, or with a missing or stale ad, nothing is shown and the
        // listener is not called.
        if (activity != null && isReady()) {
            appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Clearing the ad makes `isReady` false, so the same ad cannot be shown twice.
                    appOpenAd = null
                    callback?.onClose(true, placement)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    appOpenAd = null
                    callback?.onShowFailed(adError.code, adError.message, placement)
                }

                // `onShow` fires on the impression, because `onAdShowedFullScreenContent` below
                // does nothing.
                override fun onAdImpression() {
                    callback?.onShow(placement)
                }

                override fun onAdShowedFullScreenContent() {}

                override fun onAdClicked() {
                    callback?.onClick(placement)
                }
            }

            appOpenAd?.show(activity)
        }
    }

    /**
     * Retries with the unit id and listener saved by the last `load`.
     */
    override fun onTimeout() = load(slotName, callback)

    override fun destroy() {}

    private fun logPaidEvent(adValue: AdValue) {
        val tag = StringDecoder.decode("", "")
        AnalyticsHelper.trackImpression(tag, StringDecoder.decode("", ""))
        AdManager.logAdRevenue(adValue)

        // Reads the current ad, so if `appOpenAd` has already been cleared the network name falls
        // back to the decoded default.
        val responseInfo = appOpenAd?.responseInfo?.loadedAdapterResponseInfo
        val adjustAdRevenue = AdjustAdRevenue(StringDecoder.decode("", ""))
        // Converts micros to units the same way as `AdManager`, but keeps the ad's own currency
        // code.
        adjustAdRevenue.setRevenue(adValue.valueMicros / 1000000.0, adValue.currencyCode)
        adjustAdRevenue.setAdRevenueNetwork(responseInfo?.adSourceName ?: StringDecoder.decode("", ""))
        Adjust.trackAdRevenue(adjustAdRevenue)
    }
}
