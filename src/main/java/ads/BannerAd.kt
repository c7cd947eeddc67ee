/*
 * Manages one IronSource banner slot. load creates a fixed-size banner layout, attaches a listener
 * and requests an ad, and the listener's success callback calls show, which adds the layout to the
 * current activity's content view. State is kept in bannerLayout, bannerLoaded and the inherited
 * status, startTime and callback, and isReady requires both a layout and a finished load. destroy
 * removes shown banners and resets that state, and a failed load also calls it. View changes are
 * posted to the content view, while the load request goes through MainThread.runOnMain.
 */
package ads

import app.ad.splash.AdSlot
import app.ad.splash.AdListener
import app.ad.splash.AdState
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import app.ads.AdManager2
import app.ads.AdController
import app.strings.StringDecoder
import app.analytics.DebugLog
import app.analytics.MainThread

class BannerAd : AdSlot() {

    private var bannerLayout: IronSourceBannerLayout? = null
    /**
     * Only onAdLoaded sets this true, and failure, leaving the app and destroy clear it, so a
     * layout that was created but never filled does not count as ready.
     */
    private var bannerLoaded: Boolean = false

    /**
     * Ready needs both a layout and a successful load; when ready, it also raises status to READY,
     * and it never lowers status.
     */
    override fun isReady(): Boolean {
        val loaded = bannerLayout != null && bannerLoaded
        if (loaded) status = AdState.READY
        return loaded
    }

    /**
     * A load timeout reruns load with the slot and listener stored by the last load call.
     */
    override fun onTimeout() = load(slotName, callback)

    // Removes and destroys every banner currently shown in the content view.
    override fun destroy() {
        val activity = AdManager2.currentActivity.get() ?: return
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The removals are posted so that they run on the UI thread through the content view's
        // message queue.
        rootView.post {

            // Local helper that detaches a banner, frees it in the SDK, resets this slot to IDLE
            // with no layout and reports a close without reward.
            fun IronSourceBannerLayout.destroy() {
                rootView.removeView(this)
                IronSource.destroyBanner(this)
                bannerLoaded = false
                status = AdState.IDLE
                bannerLayout = null
                callback?.onClose(false, StringDecoder.decode("", ""))
            }

            // The children are copied to a list first, because removing views while walking the
            // live children sequence would disturb the walk; only banner layouts that are
            // currently shown are torn down.
            rootView.children.toList().forEach {
                if (it is IronSourceBannerLayout && it.isShown)
                    it.destroy()
            }
        }
    }

    override fun show(placement: String?) {
        if (!AdController.isBannerShowing()) return
        val activity = AdManager2.currentActivity.get() ?: return

        // Goes on only when the slot is ready and its layout is not already shown; a missing
        // layout already fails isReady.
        if (!isReady() || bannerLayout?.isShown != false) return

        val rootView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        rootView.post {
            val adLayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // A show count of 0 anchors the banner at the bottom, and any other count anchors
                // it at the top.
                gravity = if (AdController.getShowCount() == 0)
                    Gravity.BOTTOM
                else
                    Gravity.TOP
            }

            bannerLayout?.layoutParams = adLayoutParams
            bannerLayout?.setBackgroundColor(Color.WHITE)

            // A layout that is already attached only gets the new params and colour; it is added
            // and reported through onShow once, and return@post skips the trailing log.
            if (bannerLayout?.parent == null) {
                bannerLayout?.let {
                    rootView.addView(it)
                    callback?.onShow(StringDecoder.decode("", ""))
                    DebugLog.logMessage(StringDecoder.decode("", ""))
                    return@post
                }
            }
            DebugLog.logMessage(StringDecoder.decode("", ""))
        }
    }

    override fun load(slot: String?, listener: AdListener?) {
        this.slotName = slot
        this.callback = listener

        // slotName and callback are stored before these checks, so a repeated call replaces the
        // listener even when it returns early.
        if (isReady()) {
            DebugLog.logMessage(StringDecoder.decode("", ""))
            return
        }

        if (status == AdState.LOADING) {
            DebugLog.logMessage(StringDecoder.decode("", ""))
            return
        }

        // The timeout is armed and the start time recorded before the request, so the seconds
        // passed to onLoaded cover the whole request.
        scheduleLoad()
        status = AdState.LOADING
        startTime = System.currentTimeMillis()

        val activity = AdManager2.currentActivity.get() ?: return

        val bannerSize = ISBannerSize.BANNER
        // Adaptive sizing is turned off so the banner keeps the standard fixed size.
        bannerSize.isAdaptive = false

        val layout = IronSource.createBanner(activity, bannerSize)
        if (layout != null) {
            // Replacing the layout frees the previous one in the SDK only if it is detached; an
            // attached one stays in the view tree for destroy to find.
            bannerLayout?.takeIf { it.parent == null }?.let { IronSource.destroyBanner(it) }
            bannerLayout = layout
            layout.setLevelPlayBannerListener(object : LevelPlayBannerListener {
                override fun onAdLoaded(adInfo: AdInfo?) {
                    bannerLoaded = true
                    cancelTimer()
                    status = AdState.READY
                    listener?.onLoaded(
                        this@BannerAd,
                        AdSlot.toSeconds(System.currentTimeMillis() - startTime)
                    )
                    // startTime restarts after the load time is reported, and show is called at
                    // once, so a successful load displays the banner, subject to show's own
                    // checks.
                    startTime = System.currentTimeMillis()
                    show(StringDecoder.decode("", ""))
                }

                override fun onAdLoadFailed(error: IronSourceError?) {
                    bannerLoaded = false
                    cancelTimer()
                    status = AdState.IDLE
                    // destroy tears down any banner still shown on a later UI-thread pass, and
                    // then the SDK's error code and message go to onLoadFailed.
                    destroy()
                    listener?.onLoadFailed(error?.errorCode, error?.errorMessage, null)
                    startTime = System.currentTimeMillis()
                }
                override fun onAdClicked(adInfo: AdInfo?) {
                    listener?.onClick(StringDecoder.decode("", ""))
                }

                override fun onAdScreenPresented(adInfo: AdInfo?) {
                    listener?.onShow(StringDecoder.decode("", ""))
                }

                override fun onAdLeftApplication(adInfo: AdInfo?) {
                    // Leaving the app marks the banner as not loaded, so isReady fails and the
                    // next load creates a fresh layout.
                    bannerLoaded = false
                    status = AdState.IDLE
                    listener?.onClose(false, StringDecoder.decode("", ""))
                }

                override fun onAdScreenDismissed(adInfo: AdInfo?) = Unit
            })

            MainThread.runOnMain { IronSource.loadBanner(bannerLayout) }
            listener?.onRequest()

        } else {
            // When createBanner returns null, the failure is reported with a null code and no
            // elapsed time.
            listener?.onLoadFailed(null, StringDecoder.decode("", ""), null)
        }
    }
}
