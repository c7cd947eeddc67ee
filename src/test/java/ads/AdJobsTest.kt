/*
 * Drives the ad jobs through the SDK facade and the ad classes under Robolectric. The IronSource,
 * AppOpenAd, Adjust and AdvertisingIdClient classes seen here expose static switches
 * (failNextLoad, failNextShow, revenue) that script each outcome. Callbacks are captured by
 * reflective proxies into one shared log of "name[args]" strings. Time is moved only by idling the
 * main looper, so every delay checked here (retry backoff, the 60 s wait, the 10 s loader timeout)
 * is looper time. setUp resets those switches and the SDK's static state before building an
 * activity and registering the callback, because those statics outlive each test.
 */
package ads

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import ads.appopen.AppOpenManager
import ads.config.AdConfigFetcher
import app.ad.splash.AdEventRelay
import app.ad.splash.AdState
import app.ad.splash.SplashAdLoader
import app.ads.AdController
import app.analytics.AdIdHolder
import app.ads.AdManager
import com.adjust.sdk.Adjust
import com.example.ad_lib.ad.SplashManager
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.AdConfigBean
import com.example.ad_lib.sdk.bean.SplashIdBean
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    /**
     * Every rec() proxy in a test appends here, so the order of entries is the order in which
     * callbacks of all kinds fired.
     */
    private val log = mutableListOf<String>()
    private lateinit var act: Activity

    // Records every call of a callback interface as "name[args]".
    private inline fun <reified T> rec(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a ->
        when (m.name) { "hashCode" -> 0; "equals" -> false; "toString" -> "rec"; else -> { log += m.name + (a?.toList() ?: ""); null } }
    } as T
    /**
     * Advances the main-looper clock by ms, runs what falls due, then drains tasks already
     * pending; delayed posts fire exactly when simulated time reaches them.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).run { idleFor(Duration.ofMillis(ms)); idle() }
    private fun bean() = AdConfigBean("", "", "", "")
    /**
     * Banner layouts attached directly under the activity's content frame, where a loaded BannerAd
     * puts its layout.
     */
    private fun banners() = act.findViewById<ViewGroup>(android.R.id.content)!!.children.filterIsInstance<IronSourceBannerLayout>().toList()

    /**
     * The log is cleared only after idle(), so callbacks fired during start-up never reach a
     * test's assertions.
     */
    @Before fun setUp() {
        IronSource.failNextLoad = null; IronSource.failNextShow = null; IronSource.revenue = 0.0
        AppOpenAd.failNextLoad = null; AppOpenAd.failNextShow = null; AppOpenAd.revenueMicros = 0
        Adjust.adRevenues.clear(); AdConfigFetcher.splashIds = null
        // the id, fetched in the background, would overwrite key "" (the splash flag) at any time: keep it known
        AdvertisingIdClient.failure = IOException("no id"); AdIdHolder.adId = "id"
        SplashManager.isWaitingConfig = false; SplashManager.setAdShowing(false)
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        WCommercialSDK.init(act.application); WCommercialSDK.registerSDKCallBack(act, rec())
        WCommercialSDK.setSplashAdDisable(false); idle(); log.clear()
    }

    /**
     * With no ids configured, both shows fail at once, carrying action type 2 for the interstitial
     * and 1 for the reward. After ids arrive, a missing provider still fails. Restoring it makes
     * the interstitial path silent and hands over to the splash wait.
     */
    @Test fun interAndRewardFailWithoutIdsOrReadyProvider() {
        WCommercialSDK.showInterAd(); WCommercialSDK.showRewardAd()
        assertEquals(listOf("onInterstitialShowFail[, 2]", "onRewardVideoShowFail[, 1]"), log)
        AdConfigFetcher.applyInterstitialIds("""{"": [1]}""")
        // Taking the provider out while keeping the ids isolates the no-ready-provider branch from
        // the no-ids branch.
        val provider = AdController.sdkInstances.remove("")!!
        log.clear(); AdController.showInterstitial()
        assertEquals(listOf("onInterstitialShowFail[, 2]"), log)
        AdController.sdkInstances[""] = provider; log.clear(); AdController.showInterstitial()
        assertEquals(listOf<String>(), log); assertTrue(SplashManager.isWaitingConfig) // went on, to the splash
    }

    /**
     * Runs both action types: 0 must place the banner at the bottom and 1 at the top, and
     * showCount equals the type passed in each round.
     */
    @Test fun bannerPositionFromActionTypeAndRemoval() {
        for (type in 0..1) {
            SplashManager.isWaitingConfig = false; log.clear()
            WCommercialSDK.showBannerAd(type)
            assertTrue(AdController.bannerShowing); assertEquals(type, AdController.showCount)
            assertTrue(SplashManager.isWaitingConfig) // hidden strings: the request goes to the splash
            // The BannerAd is loaded directly because the facade request was diverted to the
            // splash; idle() lets its layout attach.
            val b = BannerAd().apply { load("", rec()) }; idle()
            val lp = banners().single().layoutParams as FrameLayout.LayoutParams
            assertEquals(if (type == 0) Gravity.BOTTOM else Gravity.TOP, lp.gravity)
            // Registers the banner's slot in loadedAds before hiding. The round then checks that
            // the flag is off, the layout is detached and onBannerRemoved was logged.
            AdManager.loadedAds[""] = SplashAdLoader("", "", bean()).apply { adLoader = b }
            WCommercialSDK.hideBannerAd(); idle()
            assertFalse(AdController.bannerShowing); assertEquals(listOf<Any>(), banners()); assertTrue("onBannerRemoved" in log)
        }
    }

    /**
     * Walks four states with an AppOpenAd revenue of 20 000 micros. Disabled: nothing loads.
     * Enabled, then disabled before showing: the ad is loaded but kept. Enabled with a ready ad:
     * it is shown and one revenue of 0.02 is reported to Adjust as AdMob. Enabled with nothing
     * ready: an ad loads, shows and adds a second revenue.
     */
    @Test fun splashHonoursDisableShowsReadyAdAndLoadsOtherwise() {
        AdConfigFetcher.splashIds = arrayListOf(SplashIdBean(0f, "splash")); AppOpenAd.revenueMicros = 20_000
        WCommercialSDK.setSplashAdDisable(true); assertTrue(WCommercialSDK.isSplashAdDisable())
        AdManager.showAd("", ""); idle()
        assertFalse(SplashManager.isSplashAdReady())
        WCommercialSDK.setSplashAdDisable(false)
        AdManager.showAd("", ""); WCommercialSDK.setSplashAdDisable(true); idle() // loaded, disabled when it could show
        assertTrue(SplashManager.isSplashAdReady()); assertEquals(0, Adjust.adRevenues.size)
        WCommercialSDK.setSplashAdDisable(false)
        AdManager.showAd("", ""); idle()
        assertFalse(SplashManager.isSplashAdReady())
        Adjust.adRevenues.single().run { assertEquals(0.02, revenue!!, 1e-9); assertEquals("AdMob", network) }
        AdManager.showAd("", ""); idle() // not ready: loaded, then shown
        assertEquals(2, Adjust.adRevenues.size)
    }

    /**
     * Setting IronSource.revenue to 0.02 makes every reported impression 0.02 under ironSource.
     * The rewarded flow ends with onClose[true]. Opening and closing by hand gives onShow at once
     * and onClose[false] exactly 300 ms later, which idle(299) then idle(1) pins down.
     */
    @Test fun rewardOnlyAfterOnAdRewardedAndIronSourceRevenueToAdjust() {
        IronSource.revenue = 0.02
        val r = RewardedAd(); r.load("", rec()); idle(); log.clear()
        r.show(""); idle()
        assertEquals("onClose[true, ]", log.last())
        assertTrue(Adjust.adRevenues.isNotEmpty() && Adjust.adRevenues.all { it.revenue == 0.02 && it.network == "ironSource" })
        log.clear(); r.onAdOpened(null); r.onAdClosed(null); idle(299)
        assertEquals(listOf("onShow[]"), log)
        idle(1); assertEquals(listOf("onShow[]", "onClose[false, ]"), log)
    }

    /**
     * The first loader's failure is not counted, so no retry follows. The second loader's loads
     * always fail, and the expected retry delays double from 2 s up to a 64 s cap: 2, 4, 8, 16,
     * 32, 64, 64. Each step checks the count 1 ms before the delay and again at it, so one initial
     * failure plus seven retries ends at 8 failures and 8 onLoadFailed callbacks.
     */
    @Test fun loadFailureRetriesWithBackoffCappedAt64s() {
        val splash = SplashAdLoader("", "", bean()) // the hidden unit id: no retry
        AdEventRelay("", splash, null).onLoadFailed(1, "x", null); assertEquals(0.0, splash.failureCount, 0.0)
        val err = IronSourceError(1, "no fill")
        val loader = SplashAdLoader("r", "", bean())
        val slot = RewardedAd(); loader.adLoader = slot
        IronSource.failNextLoad = err; slot.load("", AdEventRelay("", loader, rec())); idle()
        for ((i, s) in listOf(2L, 4, 8, 16, 32, 64, 64).withIndex()) {
            assertEquals(i + 1.0, loader.failureCount, 0.0)
            // The failure is re-armed before each wait, so the retry that fires also fails.
            IronSource.failNextLoad = err; idle(s * 1000 - 1)
            assertEquals(i + 1.0, loader.failureCount, 0.0); idle(1)
        }
        assertEquals(8.0, loader.failureCount, 0.0); assertEquals(8, log.count { it.startsWith("onLoadFailed") })
    }

    /**
     * A slot scheduled while WAITING falls back to IDLE after exactly 60 000 ms; one scheduled
     * while LOADING keeps its state.
     */
    @Test fun waitingSlotGoesIdleAfter60s() {
        val waiting = BannerAd().apply { status = AdState.WAITING; scheduleLoad() }
        val loading = BannerAd().apply { status = AdState.LOADING; scheduleLoad() }
        idle(59_999); assertEquals(AdState.WAITING, waiting.status)
        idle(1); assertEquals(AdState.IDLE, waiting.status); assertEquals(AdState.LOADING, loading.status)
    }

    @Test fun appOpenAdStaleAfterFourHours() {
        val ad = AppOpenManager().apply { load("splash", rec()) }; idle()
        // Date() follows the wall clock, not Robolectric's: move the load time back instead
        val f = AppOpenManager::class.java.getDeclaredField("loadTime").apply { isAccessible = true }
        // Four hours is 14 400 000 ms. Moving the load time back 14 340 000 ms leaves about a
        // minute of freshness. The next 60 000 ms, plus the real time already elapsed, reaches the
        // limit, so isReady turns false.
        f.setLong(ad, f.getLong(ad) - 14_340_000); assertTrue(ad.isReady())
        f.setLong(ad, f.getLong(ad) - 60_000); assertFalse(ad.isReady())
    }

    /**
     * showAd with no splash ids sets the waiting flag and stamps lastRequestTime. Once ids are
     * parsed within the 3 s window, the splash check runs, and an ad loads, shows and yields one
     * revenue.
     */
    @Test fun splashWaitsForConfigUpTo3s() {
        val t = System.currentTimeMillis(); AdManager.showAd("", "")
        assertTrue(SplashManager.isWaitingConfig); assertTrue(SplashManager.lastRequestTime >= t)
        AdConfigFetcher.parseSplashIds("""{"": [["0.1", "splash"]]}""")
        // as fetchConfig's onResponse does with a config that came in time
        if (SplashManager.isWaitingConfig && System.currentTimeMillis() - SplashManager.lastRequestTime < 3000) SplashManager.checkSplashConditions()
        idle()
        assertFalse(SplashManager.isWaitingConfig); assertEquals(1, Adjust.adRevenues.size) // loaded and shown
    }

    /**
     * The SDK's own interstitial is shown first, and its reload is set to fail. A loader started
     * with true must still show an ad within 10 000 ms without timing out.
     */
    @Test fun loaderShowsAnAdLoadedWithin10s() {
        IronSource.failNextLoad = IronSourceError(1, "x") // the SDK's own interstitial: shown, then its reload fails
        IronSource.showInterstitial(); idle(); log.clear()
        val loader = SplashAdLoader("", "p", bean()).apply { loadAd(rec(), true) }
        idle(10_000); assertFalse(loader.timedOut); assertTrue(log.toString(), log.any { it.startsWith("onShow[") })
    }

    /**
     * Nothing is logged for 9 999 ms. At 10 000 ms the loader times out and reports onShowFailed
     * with code 999999 and the placement given after loadAd.
     */
    @Test fun notReadyLoaderTimesOutAfter10s() {
        val loader = SplashAdLoader("x", "", bean()).apply { loadAd(rec(), false); updatePlacement("p") } // "x": no slot
        idle(9_999); assertFalse(loader.timedOut); assertEquals(listOf<String>(), log)
        idle(1); assertTrue(loader.timedOut); assertEquals(listOf("onShowFailed[999999, , p]"), log)
    }
}
