/*
 * Covers SDK start-up and lifecycle: main-process-only init, callback registration that starts the
 * ad SDKs and Adjust attribution, the debug-log switch, current-activity tracking, the mediation
 * debugger, onDestroy, and the loading dialog shown while an interstitial is awaited. A reflective
 * proxy logs each callback as its name plus argument list into calls. reset clears the static
 * switches of the IronSource, Adjust and advertising-id classes, since they carry over between
 * tests.
 */
package app.ads

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.CountDownTimer
import android.os.Looper
import android.os.Process
import ads.config.AdConfigFetcher
import app.analytics.AdIdHolder
import app.analytics.AnalyticsHelper
import app.billing.AdCallback2
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.android.billingclient.api.LocalStore
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.ironsource.mediationsdk.IronSource
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import ui.LoadingDialog
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()
    /**
     * The proxy returns null from every method, which fits the callback's Unit methods.
     */
    private val cb = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WCommercialSDKCallBack::class.java)) { _, m, a ->
        calls += "${m.name}${a?.toList()}"; null
    } as WCommercialSDKCallBack

    /**
     * Moves the looper clock by s seconds, one by default, running every task that falls due.
     */
    private fun idle(s: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Makes ActivityManager report a single process with this pid under the given name, which
     * decides whether init counts as running in the main process.
     */
    private fun process(name: String) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setProcesses(listOf(RunningAppProcessInfo(name, Process.myPid(), null)))
    private fun start() = activity().also { WCommercialSDK.init(app); WCommercialSDK.registerSDKCallBack(it, cb) }

    @Before fun reset() {
        IronSource.testSuiteLaunched = false; IronSource.failNextShow = null; IronSource.failNextLoad = null
        Adjust.attribution = AdjustAttribution(); AdvertisingIdClient.failure = null
        WCommercialSDK.setOpenLog(false)
    }

    /**
     * In a ":push" process, init leaves the SDK uninitialised and the callback is not kept. In the
     * main process, init sets the application, analytics and the price map. The ad id arrives
     * later from a background fetch, so the test polls for up to 500 × 10 ms.
     */
    @Test fun initOnlyInMainProcessAndGaId() {
        AdManager2.isInitialized = false
        assertEquals("", WCommercialSDK.getGaId())
        process(app.packageName + ":push")
        WCommercialSDK.init(app)
        WCommercialSDK.registerSDKCallBack(activity(), cb)
        assertFalse(AdManager2.isInitialized)
        assertNotSame(cb, AdManager2.callBack)
        process(app.packageName)
        WCommercialSDK.init(app)
        assertTrue(AdManager2.isInitialized)
        assertSame(app, AdManager2.application)
        assertNotNull(AnalyticsHelper.getSdk())
        assertEquals("0.99", AdCallback2.getParamMap()["coins_100"])
        var n = 0
        while (AdIdHolder.adId == null && n++ < 500) Thread.sleep(10) // fetched on Dispatchers.IO
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).id, WCommercialSDK.getGaId())
    }

    /**
     * Attribution set before start is read back as creative and campaign, and
     * onAdjustCallBack(true) is reported. After one second, each registered ad SDK instance
     * reports loaded.
     */
    @Test fun registerKeepsCallbackStartsAdSdksAndAdjust() {
        Adjust.attribution = AdjustAttribution("camp", "crea")
        val a = start()
        assertSame(cb, AdManager2.callBack)
        assertSame(a, AdManager2.currentActivity.get())
        assertTrue(AdController.sdkInstances.isNotEmpty())
        idle()
        assertTrue(AdController.sdkInstances.values.all { it.isLoaded() })
        assertEquals("crea", WCommercialSDK.getUserPropertyCreative())
        assertEquals("camp", WCommercialSDK.getUserPropertyCampaign())
        assertTrue("onAdjustCallBack[true]" in calls)
    }

    /**
     * Only the second call, made after setOpenLog(true), writes the debug line, so exactly one
     * match is expected.
     */
    @Test fun openLogSwitchesDebugLog() {
        val log = { WCommercialSDK.onRequestPermissionsResult(7, arrayOf("p"), intArrayOf(0)) }
        ShadowLog.clear()
        log()
        WCommercialSDK.setOpenLog(true)
        log()
        assertEquals(1, ShadowLog.getLogs().count { it.msg == "onRequestPermissionsResult 7 p 0" })
    }

    /**
     * onResume makes the given activity current. onDestroy must cancel AdManager2's timeout timer,
     * so a 1 s timer doesn't fire within 2 s, and it must empty the billing clients held in
     * LocalStore.
     */
    @Test fun lifecycleAndMediationDebugger() {
        start()
        val b = activity()
        WCommercialSDK.onResume(b)
        assertSame(b, AdManager2.currentActivity.get())
        WCommercialSDK.onPause(b)
        WCommercialSDK.showMediationDebugger()
        assertTrue(IronSource.testSuiteLaunched)
        var fired = false
        AdManager2.timeoutTimer = object : CountDownTimer(1000, 1000) {
            override fun onTick(m: Long) {}
            override fun onFinish() { fired = true }
        }.start()
        assertTrue(LocalStore.clients.isNotEmpty())
        WCommercialSDK.onDestroy()
        idle(2)
        assertFalse(fired)
        assertTrue(LocalStore.clients.isEmpty())
    }

    /**
     * With an empty id list, a loading dialog is created and dismissed straight away, and the fail
     * callback carries action type 2. With one id and a ready ironSource, a new dialog stays up
     * while the show is awaited and is gone within 10 s.
     */
    @Test fun loadingDialogWhileAdAwaited() {
        start(); idle(); calls.clear()
        AdConfigFetcher.applyInterstitialIds("{\"\":[]}")
        WCommercialSDK.showInterAd()
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d is LoadingDialog)
        assertFalse(d.isShowing)
        assertTrue(shadowOf(d).hasBeenDismissed())
        assertEquals(listOf("onInterstitialShowFail[, 2]"), calls)
        AdConfigFetcher.applyInterstitialIds("{\"\":[1]}") // a ready ironSource: the show is awaited
        WCommercialSDK.showInterAd()
        val w = ShadowDialog.getLatestDialog()
        assertTrue(w !== d && w.isShowing)
        idle(10)
        assertFalse(w.isShowing)
    }
}
