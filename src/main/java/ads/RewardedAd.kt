package ads

import app.ad.splash.AdListener
import adkit.AdState
import app.ad.splash.BaseAd
import adkit.toSecond
import android.os.Handler
import android.os.Looper
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import app.ads.AdManager2
import strings.StringDecoder
import app.analytics.DebugLog
import app.analytics.MainThread

class RewardedAd : BaseAd(), LevelPlayRewardedVideoListener {

    private var rewarded = false

    init {
        IronSource.setLevelPlayRewardedVideoListener(this)
    }

    override fun isReady(): Boolean {
        val available = IronSource.isRewardedVideoAvailable()
        if (available) status = AdState.READY
        return available
    }

    override fun reload() = loadAd(slotName, callback)

    override fun loadAd(slot: String?, callback: AdListener?) {
        slotName = slot
        this.callback = callback

        if (isReady()) {
            DebugLog.logWithTag(DebugLog.tag, StringDecoder.decode("", ""))
            return
        }

        if (status == AdState.LOADING) {
            DebugLog.logWithTag(DebugLog.tag, StringDecoder.decode("", ""))
            return
        }

        scheduleLoad()
        status = AdState.LOADING
        duration = System.currentTimeMillis()

        val activity = AdManager2.currentActivity.get()

        if (activity != null) {
            MainThread.runOnMain { IronSource.loadRewardedVideo() }
            callback?.onReady()
        } else {
            cancelTimer()
            callback?.onFailed(
                code = 999999,
                message = StringDecoder.decode("", "")
            )
        }
    }

    override fun show(placement: String) {
        if (isReady()) {
            IronSource.showRewardedVideo()
        } else {
            callback?.onShowFailed(
                code = 999999,
                message = StringDecoder.decode("", "")
            )
        }
    }

    /* ================= Listener ================= */

    override fun onAdAvailable(info: AdInfo?) {
        cancelTimer()
        status = AdState.READY
        callback?.onLoaded(
            this,
            (System.currentTimeMillis() - duration).toSecond()
        )
    }

    override fun onAdUnavailable() {
        cancelTimer()
        status = AdState.IDLE
        callback?.onFailed(
            code = 999999,
            message = StringDecoder.decode("", ""),
            durationSec = (System.currentTimeMillis() - duration).toSecond()
        )
    }

    override fun onAdShowFailed(error: IronSourceError?, info: AdInfo?) {
        cancelTimer()
        status = AdState.IDLE
        callback?.onShowFailed(
            code = error?.errorCode,
            message = error?.errorMessage
        )
    }

    override fun onAdOpened(info: AdInfo?) {
        rewarded = false
        cancelTimer()
        callback?.onShown(
            StringDecoder.decode("", "")
        )
        duration = System.currentTimeMillis()
    }

    override fun onAdClosed(info: AdInfo?) {
        cancelTimer()
        if (rewarded) {
            callback?.onClosed(
                true,
                StringDecoder.decode("", "")
            )
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                callback?.onClosed(
                    rewarded,
                    StringDecoder.decode("", "")
                )
            }, 300)
        }
    }

    override fun onAdClicked(placement: Placement?, info: AdInfo?) {
        callback?.onClicked(StringDecoder.decode("", ""))
    }

    override fun onAdRewarded(placement: Placement?, info: AdInfo?) {
        DebugLog.logWithTag(DebugLog.tag, StringDecoder.decode("", ""))
        rewarded = true
        callback?.onRewarded(StringDecoder.decode("", ""))
    }
}
