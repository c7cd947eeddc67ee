/*
 * Relays ad lifecycle callbacks for one splash loader. Each event is logged with the ad id, the
 * unit id and the current slot name, then passed to an optional downstream listener. The relay
 * also changes the shared SplashAdLoader state. A load resets the failure count and stores the
 * delivered slot. A load failure clears the loading flag, cancels the timer and schedules a retry
 * after a growing delay. A close or show failure cancels the timer and calls onTimeout on the
 * current slot.
 */
package app.ad.splash

import app.ads.AdManager2
import app.ads.ProviderIds
import app.analytics.AdErrorCode
import app.analytics.AnalyticsHelper
import app.analytics.CounterStore
import app.analytics.DebugLog
import app.analytics.MainThread
import app.strings.StringDecoder
import com.example.ad_lib.ad.SplashManager
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * Reads and writes the loader passed as state, so every callback sees the effects of the earlier
 * ones on the same loader.
 */
internal class AdEventRelay(
    private val adId: String, private val state: SplashAdLoader, private val listener: AdListener?
) : AdListener {
    companion object {
        /**
         * Runs from a delayed post, so it looks up the loader's slot when it runs, not when it is
         * posted; if no slot is set by then, nothing happens.
         */
        private fun retryLoad(loader: SplashAdLoader) {
            SplashAdLoader.getAdLoader(loader)?.onTimeout()
        }
    }

    override fun onRequest() {
        val builder = StringBuilder()
        builder.append(adId).append(' ')
        builder.append(state.adUnitId).append(' ')
        val slot = state.adLoader
        // The slot name may be null, in which case StringBuilder appends the text null.
        builder.append(slot?.slotName).append(StringDecoder.decode("", ""))
        val message = builder.toString()
        DebugLog.logWithTag(DebugLog.TAG, message)
        listener?.onRequest()
    }

    override fun onShowRequest(placementId: String?) {
        val builder = StringBuilder()
        builder.append(adId).append(' ')
        builder.append(state.adUnitId).append(' ')
        val slot = state.adLoader
        builder.append(slot?.slotName).append(StringDecoder.decode("", ""))
        val message = builder.toString()
        DebugLog.logWithTag(DebugLog.TAG, message)
        // The loader's stored placement is forwarded instead of the placementId argument; onShow,
        // onShowFailed, onClose and onClick do the same.
        listener?.onShowRequest(state.placement)
    }

    override fun onShow(placementId: String?) {
        val builder = StringBuilder()
        builder.append(adId).append(' ')
        builder.append(SplashAdLoader.getAdUnitId(state)).append(' ')
        val slot = SplashAdLoader.getAdLoader(state)
        builder.append(slot?.slotName).append(StringDecoder.decode("", ""))
        DebugLog.logMessage(builder.toString())
        listener?.onShow(SplashAdLoader.getPlacement(state))
        // Only one of the two counters is bumped, chosen by the placement. Each is read,
        // incremented and written back, so a stored 4 becomes 5 and 5 is logged.
        if (StringDecoder.decode("", "") == SplashAdLoader.getPlacement(state)) {
            val store = CounterStore.getInstance()
            val key = CounterStore.PRIMARY_SHOW_COUNT_KEY
            val count = store.getCount(key) + 1
            CounterStore.getInstance().putCount(count, key)
            DebugLog.logMessage(StringDecoder.decode("", "") + count)
        } else if (StringDecoder.decode("", "") == SplashAdLoader.getPlacement(state)) {
            val store = CounterStore.getInstance()
            val key = CounterStore.SECONDARY_SHOW_COUNT_KEY
            val count = store.getCount(key) + 1
            CounterStore.getInstance().putCount(count, key)
            DebugLog.logMessage(StringDecoder.decode("", "") + count)
        }
        // For two particular ad unit ids, showing hides the loading dialog and sets the
        // splash-showing flag; onClose clears the flag for the same two ids.
        if (StringDecoder.decode(
                "",
                ""
            ) == SplashAdLoader.getAdUnitId(state) || StringDecoder.decode(
                "", ""
            ) == SplashAdLoader.getAdUnitId(state)
        ) {
            AdManager2.hideLoadingDialog()
            SplashManager.setAdShowing(true)
        }
    }

    override fun onLoaded(adSlot: AdSlot?, bidResult: Float?) {
        val builder = StringBuilder()
        builder.append(adId).append(' ')
        builder.append(state.adUnitId).append(' ')
        val slot = state.adLoader
        builder.append(slot?.slotName).append(StringDecoder.decode("", "")).append(bidResult)
            .append(StringDecoder.decode("", ""))
        val message = builder.toString()
        DebugLog.logWithTag(DebugLog.TAG, message)
        // Resetting here makes the next failure start the backoff again at 2^1 = 2 seconds.
        state.failureCount = 0.0
        // The slot is stored before the listener is called, so the listener already sees the
        // updated state.
        state.adLoader = adSlot
        listener?.onLoaded(adSlot, bidResult)
        // A load that arrives after a timeout, or when no load is pending, only stores the slot
        // and goes no further.
        if (state.loading && !state.timedOut) {
            state.updatePlacement(state.placement)
        }
    }

    override fun onLoadFailed(errorCode: Int?, errorMessage: String?, price: Float?) {
        val builder = StringBuilder()
        builder.append(adId).append(' ')
        builder.append(SplashAdLoader.getAdUnitId(state)).append(' ')
        val slot = SplashAdLoader.getAdLoader(state)
        builder.append(slot?.slotName).append(StringDecoder.decode("", "")).append(errorCode)
            .append(StringDecoder.decode("", "")).append(errorMessage)
        val message = builder.toString()
        DebugLog.logMessage(message)
        // A failure during a pending load is reported to AdManager2.callBack as a show failure for
        // the placement's format. Interstitial and reward branches also record analytics and the
        // banner branch does not. The loading flag is cleared whether or not any branch matched.
        if (SplashAdLoader.isLoading(state)) {
            when (SplashAdLoader.getPlacement(state)) {
                StringDecoder.decode("", "") -> {
                    AdManager2.callBack
                        ?.onInterstitialShowFail(errorMessage, ProviderIds.idOf(SplashAdLoader.getAdUnitId(state)))
                    AdManager2.hideLoadingDialog()
                    AnalyticsHelper.trackInterstitialEvent(AdErrorCode.SHOW_FAIL)
                }

                StringDecoder.decode("", "") -> {
                    AdManager2.callBack
                        ?.onRewardVideoShowFail(errorMessage, ProviderIds.idOf(SplashAdLoader.getAdUnitId(state)))
                    AdManager2.hideLoadingDialog()
                    AnalyticsHelper.trackRewardVideoEvent(AdErrorCode.SHOW_FAIL)
                }

                StringDecoder.decode("", "") -> {
                    AdManager2.callBack
                        ?.onBannerShowFail(errorMessage)
                    AdManager2.hideLoadingDialog()
                }
            }
            SplashAdLoader.clearLoading(state)
        }
        // Retries are scheduled for every ad unit id except one decoded id.
        if (StringDecoder.decode("", "") != SplashAdLoader.getAdUnitId(state)) {
            // The count is raised before the delay is computed. The first failure gives 2^1 = 2 s
            // = 2000 ms and the third gives 8000 ms. From the sixth failure on, min keeps the
            // exponent at 6, so the delay is 64000 ms.
            state.failureCount += 1.0
            // Exponential backoff: 2^n seconds, capped at 64 seconds
            val delayMillis =
                TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, state.failureCount)).toLong())
            val retryBuilder = StringBuilder()
            retryBuilder.append(adId).append(' ')
            retryBuilder.append(SplashAdLoader.getAdUnitId(state)).append(' ')
            retryBuilder.append(SplashAdLoader.getAdLoader(state)?.slotName).append(StringDecoder.decode("", ""))
                .append(state.failureCount).append(StringDecoder.decode("", ""))
                .append(delayMillis).append(' ')
            val retryMessage = retryBuilder.toString()
            DebugLog.logMessage(retryMessage)
            // The retry runs on the main thread handler after the delay and calls onTimeout on
            // whatever slot is current then.
            MainThread.handler.postDelayed({ retryLoad(state) }, delayMillis)
        }
        // The timer is cancelled on every failure, and the listener always receives a null price
        // whatever price was passed in.
        SplashAdLoader.cancelTimer(state)
        listener?.onLoadFailed(errorCode, errorMessage, null)
    }

    override fun onShowFailed(errorCode: Int?, errorMessage: String?, placementId: String?) {
        val builder = StringBuilder()
        builder.append(adId).append(' ')
        builder.append(state.adUnitId).append(' ')
        val slot = state.adLoader
        builder.append(slot?.slotName).append(StringDecoder.decode("", "")).append(errorCode)
            .append(StringDecoder.decode("", "")).append(errorMessage)
        val message = builder.toString()
        DebugLog.logWithTag(DebugLog.TAG, message)
        // A show failure stops the countdown and hands control to the slot's onTimeout before the
        // listener hears of it.
        state.timer?.cancel()
        state.adLoader?.onTimeout()
        listener?.onShowFailed(errorCode, errorMessage, state.placement)
    }

    override fun onClose(finished: Boolean, placementId: String?) {
        val builder = StringBuilder()
        builder.append(adId).append(' ')
        builder.append(SplashAdLoader.getAdUnitId(state)).append(' ')
        val slot = SplashAdLoader.getAdLoader(state)
        builder.append(slot?.slotName).append(StringDecoder.decode("", ""))
        val message = builder.toString()
        DebugLog.logMessage(message)
        // Closing ends the countdown and calls onTimeout on the current slot, then tells the
        // listener.
        SplashAdLoader.cancelTimer(state)
        val loader = SplashAdLoader.getAdLoader(state)
        loader?.onTimeout()
        listener?.onClose(finished, SplashAdLoader.getPlacement(state))
        if (StringDecoder.decode("", "") == SplashAdLoader.getAdUnitId(
                state
            ) || StringDecoder.decode("", "") == SplashAdLoader.getAdUnitId(state)
        ) {
            SplashManager.setAdShowing(false)
        }
    }

    override fun onClick(placementId: String?) {
        val builder = StringBuilder()
        builder.append(adId).append(' ')
        builder.append(state.adUnitId).append(' ')
        val slot = state.adLoader
        builder.append(slot?.slotName).append(StringDecoder.decode("", ""))
        val message = builder.toString()
        DebugLog.logWithTag(DebugLog.TAG, message)
        listener?.onClick(state.placement)
    }
}
