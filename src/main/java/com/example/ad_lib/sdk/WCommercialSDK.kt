/*
 * Gives the host app one static entry point for ads, billing, vibration, sharing, config, push and
 * Facebook login, and passes almost every call on to AdManager2 or to the shared CounterStore,
 * AdCallback2 and AdIdHolder state. Call init with the Application first, then registerSDKCallBack
 * with an Activity and the listener; both act only in the main process and only log elsewhere.
 * Several helpers check AdManager2.isInitialized and return early, so calls made before setup do
 * nothing or return an empty value. The host activity must relay its lifecycle and result events
 * here.
 */
package com.example.ad_lib.sdk

import ads.config.AdConfigFetcher
import app.strings.StringDecoder
import app.ads.AdManager2
import app.billing.AdCallback2
import network.NetworkMonitor
import app.analytics.AdIdHolder
import app.analytics.CounterStore
import app.analytics.DebugLog
import app.analytics.JsonParser
import app.analytics.VibratorHelper
import app.facebook.FacebookLogin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.CountDownTimer
import android.text.TextUtils

import com.example.ad_lib.sdk.bean.FaceBookInfo
import com.example.ad_lib.sdk.enums.ShareMethod
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

object WCommercialSDK {
    /**
     * AdManager2 is set up only in the main process; any other process of the app only logs, so
     * calling init from every process's Application start does not initialize AdManager2 there.
     */
    fun init(application: Application) {
        if (AdManager2.isMainProcess(application)) {
            AdManager2.init(application)
        } else {
            DebugLog.logMessage(StringDecoder.decode("", ""))
        }
    }

    /**
     * This checks the process in the same way as init, so in a secondary process no callback is
     * registered by this call.
     */
    fun registerSDKCallBack(activity: Activity, callback: WCommercialSDKCallBack) {
        if (AdManager2.isMainProcess(activity)) {
            AdManager2.startSdk(activity, callback)
        } else {
            DebugLog.logMessage(StringDecoder.decode("", ""))
        }
    }

    fun setOpenLog(flag: Boolean) {
        AdManager2.debugMode = flag
    }

    fun requestReview(activity: Activity) {
        AdManager2.requestReview(activity)
    }

    fun purchase(activity: Activity, productId: String) {
        AdManager2.purchase(activity, productId)
    }
    fun subscribe(activity: Activity, productId: String) {
        AdManager2.subscribe(activity, productId)
    }
    fun isSubscribeValid(productId: String): Boolean {
        return AdManager2.isPlacementReady(productId)
    }
    fun isNonConsumablePurchased(productId: String): Boolean {
        return AdManager2.isAdReadyForPlacement(productId)
    }
    /**
     * AdManager2.application is the context VibratorHelper needs, so without initialization the
     * method logs and returns without vibrating.
     */
    fun vibrate(totalTimeMillis: Long) {
        DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
        if (!AdManager2.isInitialized) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
            return
        }
        VibratorHelper.vibrate(AdManager2.application, totalTimeMillis)
    }

    /**
     * This overload does no initialization check here; the pattern and repeat count go straight to
     * AdManager2.vibrate.
     */
    fun vibrate(pattern: LongArray, repeat: Int) {
        AdManager2.vibrate(pattern, repeat)
    }

    // 取消震动
    fun vibrateCancel() {
        DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
        // This uses the same guard as vibrate, because cancelling also needs
        // AdManager2.application.
        if (!AdManager2.isInitialized) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
            return
        }
        VibratorHelper.cancelVibration(AdManager2.application)
    }
    fun showBannerAd() {
        DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
        // The no-argument form logs first and then uses actionType 0.
        AdManager2.showBannerAd(0)
    }
    fun showBannerAd(actionType: Int) {
        AdManager2.showBannerAd(actionType)
    }
    fun hideBannerAd() {
        AdManager2.hideBannerAd()
    }
    fun showInterAd() {
        AdManager2.showInterstitial()
    }
    fun showRewardAd() {
        AdManager2.showRewardedVideo()
    }
    fun shareMessage(message: String, shareTitle: String, type: ShareMethod) {
        AdManager2.share(message, shareTitle, type)
    }
    fun getOnlineConfig(): String? {
        // Falls back to the default config when no online config has been received
        val config = AdConfigFetcher.getConfigJson()
        // isNullOrEmpty treats null and an empty string alike, so either one falls back to the
        // asset config.
        return if (config.isNullOrEmpty()) AdConfigFetcher.readAssetConfig() else config
    }
    fun getGaId(): String? {
        if (!AdManager2.isInitialized) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
            // Before initialization this returns an empty string, not null.
            return ""
        }
        // A null or empty cached id is reloaded from CounterStore preferences and cached in
        // AdIdHolder; if nothing was stored, the method still returns null.
        if (TextUtils.isEmpty(AdIdHolder.adId)) {
            AdIdHolder.adId =
                CounterStore.getInstance().prefs.getString(StringDecoder.decode("", ""), null as String?)
        }
        return AdIdHolder.adId
    }
    fun initFirebaseMessage(activity: Activity, intent: Intent) {
        AdManager2.setLaunchIntent(activity, intent)
    }
    fun onDestroy() {
        val timer: CountDownTimer? = AdManager2.timeoutTimer
        // The timer may be null when no timeout is pending, hence the safe call.
        timer?.cancel()
        AdCallback2.clear()
        NetworkMonitor.stopMonitoring()
    }
    fun getProductList(): List<ProductInfo?>? {
        return AdCallback2.productList
    }
    fun getPurchaseInfoList(): List<PurchaseInfo> {
        // A new list is built on each call, so callers can change it without touching
        // AdCallback2's lists.
        val all: MutableList<PurchaseInfo> =
            ArrayList()
        val purchased = AdCallback2.purchasedList
        if (!purchased.isEmpty()) {
            all.addAll(purchased)
        }
        val restored = AdCallback2.restoredList
        if (!restored.isEmpty()) {
            // Restored entries follow purchased ones, and an entry in both lists appears twice;
            // when both lists are empty the result is an empty list.
            all.addAll(restored)
        }
        return all
    }
    fun requestFCMToken() {
        AdManager2.fetchFcmToken(true)
    }
    fun onResume(activity: Activity) {
        AdManager2.onActivityResume(activity)
    }
    fun onPause(activity: Activity) {
        AdManager2.onActivityPause(activity)
    }
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AdManager2.onActivityResult(requestCode, resultCode, data)
    }
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        AdManager2.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    fun showMediationDebugger() {
        AdManager2.showMediationDebugger()
    }
    fun setSplashAdDisable(disable: Boolean) {
        // CounterStore.putBoolean takes the value before the key.
        CounterStore.getInstance().putBoolean(disable, StringDecoder.decode("", ""))
    }
    fun getUserPropertyCreative(): String? {
        return AdManager2.getAdjustCreative()
    }
    fun getUserPropertyCampaign(): String? {
        return AdManager2.getAdjustCampaign()
    }
    fun isSplashAdDisable(): Boolean {
        return AdManager2.isSplashAdDisable()
    }
    fun loginFB() {
        DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
        if (!AdManager2.isInitialized) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
            return
        }
        // If currentActivity.get() returns null, no login is started and nothing is reported.
        val activity = AdManager2.currentActivity.get()
        if (activity != null) {
            FacebookLogin.login(activity)
        }
    }
    fun getFaceBookInfo(): FaceBookInfo? {
        val jsonString = CounterStore.getInstance().prefs.getString(StringDecoder.decode("", ""), null)
        // A missing or empty stored string returns null without calling the parser.
        if (!TextUtils.isEmpty(jsonString)) {
            return JsonParser.parse(jsonString, FaceBookInfo::class.java)
        }
        return null
    }
}
