/*
 * Drives the ad SDK from a Robolectric test the way a host app would. The test starts the androidx
 * startup provider, builds ExampleHostActivity (whose onCreate initialises WCommercialSDK and
 * passes the activity to registerSDKCallBack), idles the main looper and then calls runJobs.
 * runJobs sends each SDK entry point through step. step prints the job's return value or
 * exception, then advances the main looper so that callbacks posted by that job can print before
 * the next job runs. Every WCommercialSDKCallBack override only prints its arguments through say,
 * so the run's output is a single interleaved log of "job:" and "callback:" lines.
 */
package example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.startup.InitializationProvider
import com.example.ad_lib.sdk.StatisticsUtils
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.FaceBookInfo
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.enums.ShareMethod
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A host app's activity: it starts the SDK, calls each job in turn and prints every callback. */
class ExampleHostActivity : Activity(), WCommercialSDKCallBack {
    /**
     * The "callback:" prefix tells these lines apart from the "job:" lines that step prints.
     */
    private fun say(line: String) = println("callback: $line")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WCommercialSDK.init(application)
        // setup() in the test runs onCreate before runJobs, so the SDK is initialised and this
        // activity is registered before the first job starts.
        WCommercialSDK.registerSDKCallBack(this, this)
    }

    private fun step(name: String, job: () -> Any?) {
        // Catching Exception lets a failing job print "threw ..." as its result while the
        // remaining jobs still run. Throwables that are not Exceptions still escape and fail the
        // test.
        val result = try { job() } catch (e: Exception) { "threw $e" }
        println("job: $name -> $result")
        // The idle is outside the try, so an exception thrown by a callback while the looper runs
        // fails the whole test. Only two seconds of virtual time pass per step. For example, a
        // task posted 3 s after showInterAd is not run during that step (0–2 s) but during
        // showRewardAd's idle (2–4 s), so it prints after "job: showRewardAd".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    fun runJobs() {
        step("setOpenLog(true)") { WCommercialSDK.setOpenLog(true) }
        step("getGaId") { WCommercialSDK.getGaId() }
        step("getOnlineConfig") { WCommercialSDK.getOnlineConfig() }
        step("showInterAd") { WCommercialSDK.showInterAd() }
        step("showRewardAd") { WCommercialSDK.showRewardAd() }
        step("showBannerAd(1)") { WCommercialSDK.showBannerAd(1) }
        step("hideBannerAd") { WCommercialSDK.hideBannerAd() }
        step("setSplashAdDisable(true)") { WCommercialSDK.setSplashAdDisable(true) }
        step("isSplashAdDisable") { WCommercialSDK.isSplashAdDisable() }
        step("trackEvent") { StatisticsUtils.trackEvent("host_event", "{\"k\":1}") }
        step("trackLevelWin(3)") { StatisticsUtils.trackLevelWin(3) }
        step("purchase") { WCommercialSDK.purchase(this, "coins_100") }
        step("subscribe") { WCommercialSDK.subscribe(this, "vip_monthly") }
        step("isSubscribeValid") { WCommercialSDK.isSubscribeValid("vip_monthly") }
        step("isNonConsumablePurchased") { WCommercialSDK.isNonConsumablePurchased("remove_ads") }
        step("getProductList") { WCommercialSDK.getProductList() }
        step("getPurchaseInfoList") { WCommercialSDK.getPurchaseInfoList() }
        step("shareMessage") { WCommercialSDK.shareMessage("hello", "https://example.com", ShareMethod.Type_System) }
        step("onActivityResult") { WCommercialSDK.onActivityResult(999999, RESULT_OK, null) }
        step("requestReview") { WCommercialSDK.requestReview(this) }
        step("vibrate(50)") { WCommercialSDK.vibrate(50) }
        // Android's Vibrator reads such a pattern as wait 0 ms, vibrate 50 ms, pause 50 ms. A
        // repeat index of -1 plays it once without looping.
        step("vibrate(pattern)") { WCommercialSDK.vibrate(longArrayOf(0, 50, 50), -1) }
        step("vibrateCancel") { WCommercialSDK.vibrateCancel() }
        // The intent points back at this same activity class.
        step("initFirebaseMessage") { WCommercialSDK.initFirebaseMessage(this, Intent(this, ExampleHostActivity::class.java)) }
        step("requestFCMToken") { WCommercialSDK.requestFCMToken() }
        step("getUserPropertyCreative") { WCommercialSDK.getUserPropertyCreative() }
        step("getUserPropertyCampaign") { WCommercialSDK.getUserPropertyCampaign() }
        step("loginFB") { WCommercialSDK.loginFB() }
        step("getFaceBookInfo") { WCommercialSDK.getFaceBookInfo() }
        step("showMediationDebugger") { WCommercialSDK.showMediationDebugger() }
        // These lifecycle jobs only call the SDK's hooks directly; the Robolectric activity itself
        // stays resumed and is never paused or destroyed.
        step("onResume") { WCommercialSDK.onResume(this) }
        step("onPause") { WCommercialSDK.onPause(this) }
        // A result of 0 equals PackageManager.PERMISSION_GRANTED, so the one permission is
        // reported as granted.
        step("onRequestPermissionsResult") { WCommercialSDK.onRequestPermissionsResult(1, arrayOf("android.permission.POST_NOTIFICATIONS"), intArrayOf(0)) }
        step("onDestroy") { WCommercialSDK.onDestroy() }
    }

    override fun onInterstitialShow(actionType: Int) = say("onInterstitialShow($actionType)")
    override fun onInterstitialClose(actionType: Int) = say("onInterstitialClose($actionType)")
    override fun onInterstitialShowFail(error: String?, actionType: Int) = say("onInterstitialShowFail($error, $actionType)")
    override fun onAdjustCallBack(success: Boolean) = say("onAdjustCallBack($success)")
    override fun onBMSConfigCallBack(success: Boolean, msg: String?) = say("onBMSConfigCallBack($success, $msg)")
    override fun onRewardVideoShow(actionType: Int) = say("onRewardVideoShow($actionType)")
    override fun onRewardVideoFinish(actionType: Int) = say("onRewardVideoFinish($actionType)")
    override fun onRewardVideoClose(actionType: Int) = say("onRewardVideoClose($actionType)")
    override fun onRewardVideoShowFail(error: String?, actionType: Int) = say("onRewardVideoShowFail($error, $actionType)")
    override fun onBannerShow() = say("onBannerShow")
    override fun onBannerRemoved() = say("onBannerRemoved")
    override fun onBannerShowFail(error: String?) = say("onBannerShowFail($error)")
    override fun onCardAdShow() = say("onCardAdShow")
    override fun onCardAdRemoved() = say("onCardAdRemoved")
    override fun onCardAdShowFail(error: String?) = say("onCardAdShowFail($error)")
    override fun onShareCallBack(flag: Boolean, id: String?) = say("onShareCallBack($flag, $id)")
    /**
     * A null purchase prints "onPurchaseSuccess(null)" instead of throwing.
     */
    override fun onPurchaseSuccess(productInfo: PurchaseInfo?) = say("onPurchaseSuccess(${productInfo?.product})")
    override fun onPurchaseFail(result: String, responseCode: Int, responseMessage: String, productId: String) =
        say("onPurchaseFail($result, $responseCode, $responseMessage, $productId)")
    override fun onReviewTriggerFail(msg: String) = say("onReviewTriggerFail($msg)")
    override fun onFCMTokenCallBack(success: Boolean, token: String?, error: String?) = say("onFCMTokenCallBack($success, $token, $error)")
    /**
     * Only each product's product field is printed; a null list prints "null", and null entries
     * print as null within the list.
     */
    override fun onProductsFetched(productList: List<ProductInfo?>?) = say("onProductsFetched(${productList?.map { it?.product }})")
    override fun onPurchasedProductsFetched(productType: ProductType?, purchaseInfoList: List<PurchaseInfo>?) =
        say("onPurchasedProductsFetched($productType, ${purchaseInfoList?.size})")
    override fun onFbSuccess(faceBookInfo: FaceBookInfo?) = say("onFbSuccess($faceBookInfo)")
    override fun onFbError(error: String?) = say("onFbError($error)")
    override fun onFbCancel() = say("onFbCancel")
}

/** Runs the example host under Robolectric: mvn -B test -Dtest=ExampleHost */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * The test asserts nothing; it fails only when something escapes step's catch, such as
     * activity setup or a callback that throws while the looper is idled.
     */
    @Test
    fun run() {
        // The platform starts the manifest's providers (WorkManager) before the app's activity.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.ad_lib.androidx-startup")
        // setup() drives the activity through create, start and resume, which runs onCreate and so
        // initialises the SDK.
        val activity = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // This lets tasks posted to the main looper during onCreate run before the first job, so
        // their callbacks do not show up under the first job's line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        activity.runJobs()
    }
}
