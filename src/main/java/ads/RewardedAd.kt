/*
 * Wraps IronSource's rewarded video as an ad slot that is also its own SDK listener, registered
 * when the object is built. load asks the SDK for a video when an activity exists, and show plays
 * one only if the SDK reports one is available. The listener callbacks update the inherited
 * status, cancel the timeout and pass results to the stored callback. The rewarded flag is cleared
 * when an ad opens, set by onAdRewarded and read on close to report whether a reward was earned.
 */
package ads

import app.ad.splash.AdListener
import app.ad.splash.AdState
import app.ad.splash.AdSlot
import android.os.Handler
import android.os.Looper
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import app.ads.AdManager2
import app.strings.StringDecoder
import app.analytics.DebugLog
import app.analytics.MainThread

class RewardedAd : AdSlot(), LevelPlayRewardedVideoListener {

    private var rewarded = false

    init {
        IronSource.setLevelPlayRewardedVideoListener(this)
    }

    /**
     * Readiness comes from the SDK's availability, not from local state; true also sets status to
     * READY, and false leaves status as it was.
     */
    override fun isReady(): Boolean {
        val available = IronSource.isRewardedVideoAvailable()
        if (available) status = AdState.READY
        return available
    }

    override fun onTimeout() = load(slotName, callback)

    override fun load(slot: String?, callback: AdListener?) {
        slotName = slot
        this.callback = callback

        // The slot and callback are saved first, so even an early return leaves the newest
        // callback to receive the SDK events.
        if (isReady()) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
            return
        }

        if (status == AdState.LOADING) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
            return
        }

        scheduleLoad()
        status = AdState.LOADING
        startTime = System.currentTimeMillis()

        val activity = AdManager2.currentActivity.get()

        if (activity != null) {
            MainThread.runOnMain { IronSource.loadRewardedVideo() }
            callback?.onRequest()
        } else {
            // Without an activity, the timer is cancelled and the failure is reported at once with
            // the fixed code 999999.
            cancelTimer()
            callback?.onLoadFailed(999999, StringDecoder.decode("", ""), null)
        }
    }

    override fun show(placement: String?) {
        if (isReady()) {
            IronSource.showRewardedVideo()
        } else {
            callback?.onShowFailed(999999, StringDecoder.decode("", ""), null)
        }
    }

    /* ================= Listener ================= */

    override fun onAdAvailable(info: AdInfo?) {
        // Reports the seconds from the load request to availability, computed by AdSlot.toSeconds.
        cancelTimer()
        status = AdState.READY
        callback?.onLoaded(
            this,
            AdSlot.toSeconds(System.currentTimeMillis() - startTime)
        )
    }

    override fun onAdUnavailable() {
        cancelTimer()
        status = AdState.IDLE
        // Unlike the other failures, this one includes the elapsed load time.
        callback?.onLoadFailed(
            999999,
            StringDecoder.decode("", ""),
            AdSlot.toSeconds(System.currentTimeMillis() - startTime)
        )
    }

    override fun onAdShowFailed(error: IronSourceError?, info: AdInfo?) {
        cancelTimer()
        status = AdState.IDLE
        callback?.onShowFailed(error?.errorCode, error?.errorMessage, null)
    }

    override fun onAdOpened(info: AdInfo?) {
        // Opening clears any reward left from an earlier view and restarts startTime when the ad
        // is displayed.
        rewarded = false
        cancelTimer()
        callback?.onShow(
            StringDecoder.decode("", "")
        )
        startTime = System.currentTimeMillis()
    }

    override fun onAdClosed(info: AdInfo?) {
        cancelTimer()
        // A reward that was already granted is reported straight away.
        if (rewarded) {
            callback?.onClose(
                true,
                StringDecoder.decode("", "")
            )
        } else {
            // rewarded is read when the delayed task runs, not when it is posted, so a reward that
            // arrives within 300 ms after close still counts: close at 0 ms, reward at 100 ms,
            // then onClose(true) at 300 ms.
            Handler(Looper.getMainLooper()).postDelayed({
                callback?.onClose(
                    rewarded,
                    StringDecoder.decode("", "")
                )
            }, 300)
        }
    }

    override fun onAdClicked(placement: Placement?, info: AdInfo?) {
        callback?.onClick(StringDecoder.decode("", ""))
    }

    override fun onAdRewarded(placement: Placement?, info: AdInfo?) {
        DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
        // Only sets the flag; the reward reaches the callback through onAdClosed.
        rewarded = true
    }
}
