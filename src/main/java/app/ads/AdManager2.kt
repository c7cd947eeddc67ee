/*
 * Holds the SDK's process-wide state in one object: the Application, the host's
 * WCommercialSDKCallBack, a weak reference to the current activity and the config parsed from an
 * asset. init must run first, because loadConfig reads assets through application and CounterStore
 * builds its preferences from it. startSdk then registers the host callback, starts AdController
 * and fetches the remote config. Ad, purchase and subscription calls put up a loading dialog on
 * the current activity and then hand off to AdController or AdCallback2; hideLoadingDialog or a 10
 * s timer takes the dialog down.
 */
package app.ads

import ads.config.AdConfigFetcher
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.os.Process
import app.ad.splash.AdProviderResolver
import app.analytics.AdIdHolder
import app.analytics.AnalyticsHelper
import app.analytics.CounterStore
import app.analytics.DebugLog
import app.analytics.JsonParser
import app.analytics.MainThread
import app.analytics.ShareHelper
import app.analytics.VibratorHelper
import app.billing.AdCallback2
import app.strings.StringDecoder
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.enums.ShareMethod
import com.google.firebase.messaging.FirebaseMessaging
import com.ironsource.mediationsdk.IronSource
import network.NetworkMonitor
import review.InAppReview
import ui.LoadingDialog
import java.lang.ref.WeakReference

/**
 * The SDK core behind WCommercialSDK: application, host callback, current activity, config and the parts it starts.
 */
object AdManager2 {
    private const val CONFIG_ASSET = "wsdk_config.json"

    @JvmStatic
    lateinit var application: Application

    @JvmField
    var callBack: WCommercialSDKCallBack? = null

    /**
     * A weak reference, so a destroyed activity can still be collected; startSdk,
     * onActivityResume, purchase, subscribe and setLaunchIntent replace it, and readers return
     * early once get() yields null.
     */
    var currentActivity: WeakReference<Activity> = WeakReference(null)
    var debugMode = false
    var isInitialized = false
    /**
     * Copied from the config's fool field the first time loadConfig parses the asset.
     */
    var foolList: MutableList<String>? = null
    var timeoutTimer: CountDownTimer? = null

    private var config: SDKConfig? = null
    private var attribution: AdjustAttribution? = null
    private var launchIntent: Intent? = null
    private var loadingDialog: LoadingDialog? = null

    /**
     * Finds the running-process entry with this process's pid; true when there is no such entry or
     * its name equals the package name, so a process named "com.x:push" under package "com.x"
     * gives false.
     */
    fun isMainProcess(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val process = manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }
        return process == null || process.processName == context.packageName
    }

    /**
     * application is set before anything else because loadConfig and CounterStore read it;
     * analytics and network-monitor failures are only printed, so an exception from
     * AdCallback2.init is the only shown one that leaves isInitialized false.
     */
    fun init(application: Application) {
        this.application = application
        AdIdHolder.fetchAdId(application)
        val sdkConfig = loadConfig()
        try {
            AnalyticsHelper.init(application, sdkConfig?.thConfig)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        AdCallback2.init(application, sdkConfig?.gpConfig)
        try {
            NetworkMonitor.startMonitoring()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // vibrate does nothing until this is set.
        isInitialized = true
    }

    // The SDK config asset, read once.
    fun loadConfig(): SDKConfig? {
        // A failed read or parse leaves config null, so the next call tries the asset again and
        // foolList becomes null too.
        if (config == null) {
            config = try {
                application.assets.open(CONFIG_ASSET).bufferedReader().use { JsonParser.parse(it.readText(), SDKConfig::class.java) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            foolList = config?.fool
        }
        return config
    }

    fun initAdjust() {
        // Without an Adjust section in the config, Adjust is never started and the attribution
        // getters stay null.
        val ajConfig = loadConfig()?.ajConfig ?: return
        val adjustConfig = AdjustConfig(application, ajConfig.token.trim(), AdjustConfig.ENVIRONMENT_PRODUCTION)
        // Each attribution change is stored for getAdjustCreative and getAdjustCampaign, and the
        // host learns whether one is present.
        adjustConfig.setOnAttributionChangedListener {
            attribution = it
            callBack?.onAdjustCallBack(it != null)
        }
        Adjust.onCreate(adjustConfig)
    }

    fun getAdjustCreative(): String? = attribution?.creative

    fun getAdjustCampaign(): String? = attribution?.campaign

    /**
     * The callback and activity are stored before the config check, so with no config the host is
     * still registered, but AdController is not started and no remote config is fetched.
     */
    fun startSdk(activity: Activity, callback: WCommercialSDKCallBack) {
        callBack = callback
        currentActivity = WeakReference(activity)
        val sdkConfig = loadConfig() ?: return
        AdController.init(activity, sdkConfig, AdProviderResolver())
        // A config that came in before the host registered is reported now.
        if (AdConfigFetcher.isFallbackRequested) {
            callback.onBMSConfigCallBack(AdConfigFetcher.isConfigValid(), WCommercialSDK.getOnlineConfig())
        }
        try {
            AdConfigFetcher.fetchConfig()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * IronSource needs the resume and pause calls of each activity; resuming also makes this
     * activity the target for dialogs, sharing and the test suite.
     */
    fun onActivityResume(activity: Activity) {
        currentActivity = WeakReference(activity)
        IronSource.onResume(activity)
    }

    fun onActivityPause(activity: Activity) {
        IronSource.onPause(activity)
    }

    /**
     * ShareHelper also holds the Facebook callback manager, so login results reach FacebookLogin
     * through here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ShareHelper.onActivityResult(requestCode, resultCode, data)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        DebugLog.logMessage("onRequestPermissionsResult $requestCode ${permissions.joinToString()} ${grantResults.joinToString()}")
    }

    // Shown on the current activity while an ad or a purchase is awaited; gone after 10 s at most.
    private fun showLoadingDialog() = MainThread.runOnMain {
        val activity = currentActivity.get()
        // Returns early when no usable activity exists or a dialog is already up, so repeated
        // calls neither stack dialogs nor restart the timer.
        if (activity == null || activity.isFinishing || loadingDialog?.isShowing == true) return@runOnMain
        loadingDialog = LoadingDialog(activity).apply { show() }
        timeoutTimer?.cancel()
        // Only onFinish matters: 10,000 ms after showing it closes the dialog; the 1,000 ms ticks
        // do nothing.
        timeoutTimer = object : CountDownTimer(10_000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() = hideLoadingDialog()
        }.start()
    }

    @JvmStatic
    fun hideLoadingDialog() = MainThread.runOnMain {
        timeoutTimer?.cancel()
        loadingDialog?.let { if (it.isShowing) it.dismiss() }
        loadingDialog = null
    }

    /**
     * The dialog is removed only by hideLoadingDialog or the timer, so without a hide call it
     * stays up for the full 10 s.
     */
    fun showInterstitial() {
        showLoadingDialog()
        AdController.showInterstitial()
    }

    fun showRewardedVideo() {
        showLoadingDialog()
        AdController.showRewardVideo()
    }

    /**
     * Banners get no loading dialog; showCount and bannerShowing are set on AdController before
     * AdManager.showAd runs.
     */
    fun showBannerAd(actionType: Int) {
        AdController.showCount = actionType
        AdController.bannerShowing = true
        AdManager.showAd(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
    }

    fun hideBannerAd() = AdController.removeBanner()

    fun share(message: String, shareTitle: String, type: ShareMethod) {
        val activity = currentActivity.get() ?: return
        ShareHelper.share(activity, message, shareTitle, type)
    }

    fun requestReview(activity: Activity) = InAppReview.requestReview(activity)

    fun purchase(activity: Activity, productId: String) {
        currentActivity = WeakReference(activity)
        showLoadingDialog()
        AdCallback2.purchase(activity, productId)
    }

    fun subscribe(activity: Activity, productId: String) {
        currentActivity = WeakReference(activity)
        showLoadingDialog()
        AdCallback2.subscribe(activity, productId)
    }

    /**
     * Answers from AdCallback2.isSubscribed for the given product id.
     */
    fun isPlacementReady(productId: String): Boolean = AdCallback2.isSubscribed(productId)

    fun isAdReadyForPlacement(productId: String): Boolean = AdCallback2.getPlacementReady(productId)

    fun vibrate(pattern: LongArray, repeat: Int) {
        if (!isInitialized) return
        try {
            VibratorHelper.vibratePattern(application, pattern, repeat)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The host's activity that a push notification opens.
    fun setLaunchIntent(activity: Activity, intent: Intent) {
        currentActivity = WeakReference(activity)
        launchIntent = intent
    }

    /**
     * Returns a copy made with Intent's copy constructor, so callers who change it leave the
     * stored intent intact; null when none was set.
     */
    fun getLaunchIntent(): Intent? = launchIntent?.let { Intent(it) }

    /**
     * The lookup is asynchronous and always logged; the host hears only when report is true, and
     * success also needs a non-empty token.
     */
    fun fetchFcmToken(report: Boolean) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            DebugLog.logMessage("FCM token: $token")
            if (report) callBack?.onFCMTokenCallBack(task.isSuccessful && !token.isNullOrEmpty(), token, task.exception?.message)
        }
    }

    fun showMediationDebugger() {
        val activity = currentActivity.get() ?: return
        IronSource.launchTestSuite(activity)
    }

    // The splash-disable flag that WCommercialSDK.setSplashAdDisable writes.
    fun isSplashAdDisable(): Boolean = CounterStore.getInstance().getBoolean(StringDecoder.decode("", ""))
}
