/*
 * Exercises billing through the facade against LocalStore, whose products, owned purchases and
 * queued purchase results are set up before the SDK starts. Rec turns purchase, product and
 * owned-purchase callbacks into readable log lines and ignores the rest. BillingJobsTest runs one
 * scripted session end to end, in which no purchase passes signature verification.
 * BillingRulesTest reads AdCallback2's private router callback to feed purchases directly, then
 * checks deduplication, acknowledgement, revenue tracking, signature refusal and the package
 * checks.
 */
package app.billing

import android.app.Activity
import android.os.Looper
import app.ads.AdController
import app.ads.AdManager2
import cn.thinkingdata.analytics.TDAnalytics
import com.adjust.sdk.Adjust
import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.LocalStore
import com.android.billingclient.api.Purchase
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.FaceBookInfo
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.enums.SkuProductType.*
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Logs only purchase outcomes, fetched product ids and owned-purchase counts; every other callback
 * is a no-op.
 */
private class Rec : WCommercialSDKCallBack {
    val log = mutableListOf<String>()
    override fun onInterstitialShow(actionType: Int) {}
    override fun onInterstitialClose(actionType: Int) {}
    override fun onInterstitialShowFail(error: String?, actionType: Int) {}
    override fun onBMSConfigCallBack(success: Boolean, msg: String?) {}
    override fun onRewardVideoShow(actionType: Int) {}
    override fun onRewardVideoFinish(actionType: Int) {}
    override fun onRewardVideoClose(actionType: Int) {}
    override fun onRewardVideoShowFail(error: String?, actionType: Int) {}
    override fun onBannerShow() {}
    override fun onBannerRemoved() {}
    override fun onBannerShowFail(error: String?) {}
    override fun onCardAdShow() {}
    override fun onCardAdRemoved() {}
    override fun onCardAdShowFail(error: String?) {}
    override fun onShareCallBack(flag: Boolean, id: String?) {}
    override fun onPurchaseSuccess(productInfo: PurchaseInfo?) { log += "success(${productInfo?.product})" }
    /**
     * The four arguments are logged in parameter order, so the expected strings below show exactly
     * what the SDK passes in each slot.
     */
    override fun onPurchaseFail(result: String, responseCode: Int, responseMessage: String, productId: String) {
        log += "fail($result, $responseCode, $responseMessage, $productId)"
    }
    override fun onReviewTriggerFail(msg: String) {}
    override fun onFCMTokenCallBack(success: Boolean, token: String?, error: String?) {}
    override fun onProductsFetched(productList: List<ProductInfo?>?) { log += "products(${productList?.map { it?.product }})" }
    override fun onPurchasedProductsFetched(productType: ProductType?, purchaseInfoList: List<PurchaseInfo>?) {
        log += "owned($productType, ${purchaseInfoList?.size})"
    }
    override fun onFbSuccess(faceBookInfo: FaceBookInfo?) {}
    override fun onFbError(error: String?) {}
    override fun onFbCancel() {}
}

/**
 * Each call advances 20 s of looper time, enough for the store connection and queries used below
 * to complete.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))

/** The billing jobs through the facade; AdCallback2 starts billing once per JVM, so this class has one test. */
@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    // Start-up reports in-app products and then the cumulative list with subscriptions. It then
    // reports owned purchases of each type, and the owned remove_ads counts as 0 because it fails
    // verification. An unknown id fails with 4, an in-app id bought as a subscription fails with
    // 4, purchases with nothing queued are cancelled with 1, and a queued purchase fails
    // verification with 6. After destroy and disconnect, the client reports -1.
    @Test
    fun purchaseAndSubscribeFailBehindTheLicenceCheck() {
        LocalStore.reset()
        LocalStore.addProduct("coins_100", INAPP, "Coins", 990_000, "USD")
        LocalStore.addProduct("remove_ads", INAPP, "No ads", 2_990_000, "USD")
        LocalStore.addProduct("vip_monthly", SUBS, "VIP", 4_990_000, "USD")
        // This signature can't pass verification, so the purchase never counts as owned.
        LocalStore.addOwnedPurchase("remove_ads", INAPP, "{}", "c2ln")
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rec = Rec()
        WCommercialSDK.init(RuntimeEnvironment.getApplication())
        WCommercialSDK.registerSDKCallBack(a, rec)
        idle()
        assertEquals(listOf("products([coins_100, remove_ads])", "products([coins_100, remove_ads, vip_monthly])",
            "owned(INAPP, 0)", "owned(SUBS, 0)"), rec.log)
        rec.log.clear()
        WCommercialSDK.purchase(a, "gems"); idle()
        WCommercialSDK.subscribe(a, "coins_100"); idle()
        WCommercialSDK.purchase(a, "coins_100"); idle()
        WCommercialSDK.subscribe(a, "vip_monthly"); idle()
        // The queued result is returned by the next purchase launch, so the flow reaches
        // verification instead of a cancel.
        LocalStore.queuePurchase("coins_100", "{}", "c2ln")
        WCommercialSDK.purchase(a, "coins_100"); idle()
        assertEquals(listOf("fail(gems, 4, PRODUCT_NOT_EXIST, Product not found: gems)",
            "fail(coins_100, 4, PRODUCT_NOT_EXIST, Product not found: coins_100)",
            "fail(coins_100, 1, USER_CANCELED, Purchase canceled)",
            "fail(vip_monthly, 1, USER_CANCELED, Purchase canceled)",
            "fail(coins_100, 6, ERROR, Purchase not verified: coins_100)"), rec.log)
        assertFalse(WCommercialSDK.isSubscribeValid("vip_monthly"))
        assertFalse(WCommercialSDK.isNonConsumablePurchased("remove_ads"))
        // The product list keeps query order and stays filled even though no purchase was
        // verified.
        assertEquals(listOf("coins_100", "remove_ads", "vip_monthly"), WCommercialSDK.getProductList()!!.map { it!!.product })
        assertEquals(emptyList<PurchaseInfo>(), WCommercialSDK.getPurchaseInfoList())
        rec.log.clear()
        // With no ready client, purchase reports the failure through onPurchaseFail rather than
        // throwing.
        WCommercialSDK.onDestroy()
        LocalStore.disconnect(); idle()
        WCommercialSDK.purchase(a, "coins_100"); idle()
        assertEquals(listOf("fail(coins_100, -1, CLIENT_NOT_READY, Billing client is not ready)"), rec.log)
    }
}

/** The rules the billing jobs rest on, past the signature check that no purchase passes here. */
@RunWith(RobolectricTestRunner::class)
class BillingRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test starts from an empty store and no package list, then runs init so AdCallback2
        // is in place.
        LocalStore.reset()
        AdManager2.foolList = null
        WCommercialSDK.init(app)
    }

    /**
     * Builds a PurchaseInfo around a Purchase whose token is "t-" plus the id. ack defaults to
     * true, since only acknowledged purchases count.
     */
    private fun info(id: String, type: SkuProductType, ack: Boolean = true, details: ProductInfo? = null) =
        PurchaseInfo(Purchase(id, "{}", "", "t-$id"), type, details, ack)

    /**
     * An owned-products fetch changes what counts. getPurchaseInfoList then holds only the
     * acknowledged gold, not the unacknowledged pack. A SUBS fetch holding only an unacknowledged
     * vip_monthly makes the earlier valid subscription invalid.
     */
    @Test
    fun duplicatesKeptOnceAndOnlyAcknowledgedCounted() {
        // The router's private callback is taken by reflection, so purchases reach AdCallback2
        // without passing the signature check.
        val router = AdCallback2::class.java.getDeclaredField("adRouter").apply { isAccessible = true }.get(AdCallback2)
        val cb = AdRouterImpl::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(router) as AdCallback
        // Each success arrives twice, yet the non-consumable is kept once in purchasedList and the
        // subscription once in restoredList.
        repeat(2) { cb.onPurchaseSuccess(info("remove_ads", NON_CONSUMABLE)); cb.onPurchaseSuccess(info("vip_monthly", SUBSCRIPTION)) }
        assertEquals(listOf("remove_ads"), AdCallback2.purchasedList.map { it.product })
        assertEquals(listOf("vip_monthly"), AdCallback2.restoredList.map { it.product })
        assertTrue(WCommercialSDK.isSubscribeValid("vip_monthly"))
        assertTrue(WCommercialSDK.isNonConsumablePurchased("remove_ads"))
        cb.onPurchasedProductsFetched(ProductType.INAPP, listOf(info("gold", NON_CONSUMABLE), info("pack", NON_CONSUMABLE, false)))
        cb.onPurchasedProductsFetched(ProductType.SUBS, listOf(info("vip_monthly", SUBSCRIPTION, false)))
        assertEquals(listOf("gold"), WCommercialSDK.getPurchaseInfoList().map { it.product })
        assertTrue(WCommercialSDK.isNonConsumablePurchased("gold"))
        assertFalse(WCommercialSDK.isNonConsumablePurchased("pack"))
        assertFalse(WCommercialSDK.isSubscribeValid("vip_monthly"))
    }

    /**
     * Every product is priced at 1 500 000 micros. The configured coins_100 is still tracked at
     * 0.99, while the others carry their details' currency. All three events share one name, and
     * no Adjust event is sent.
     */
    @Test
    fun revenueTrackedUnderTheHiddenKeyAndNoAdjustEventWithoutKey() {
        val events = TDAnalytics.sInstances["wsdk-demo"]!!.events.apply { clear() }
        Adjust.events.clear()
        fun revenue(id: String, type: String, sku: SkuProductType, currency: String): Any {
            AdCallback2.trackRevenue(info(id, sku, details = ProductInfo(LocalStore.addProduct(id, type, id, 1_500_000, currency), sku)))
            return events.last().properties.get("")
        }
        // The last put wins: the config's dollar price when the product is configured, else the details' currency.
        assertEquals(0.99f, revenue("coins_100", INAPP, CONSUMABLE, "USD"))
        assertEquals("JPY", revenue("gems", INAPP, NON_CONSUMABLE, "JPY"))
        assertEquals("EUR", revenue("vip_yearly", SUBS, SUBSCRIPTION, "EUR"))
        assertEquals(listOf("", "", ""), events.map { it.name })
        assertTrue(Adjust.events.isEmpty())
    }

    /**
     * Returns false for an empty or null key and for an empty signature, and throws for the
     * non-empty key and signature used here.
     */
    @Test
    fun signatureRefusal() {
        assertFalse(SignatureVerifier.verifySignature("", "{}", "c2ln"))
        assertFalse(SignatureVerifier.verifySignature(null, "{}", "c2ln"))
        assertFalse(SignatureVerifier.verifySignature("QUJD", "{}", ""))
        assertThrows(RuntimeException::class.java) { SignatureVerifier.verifySignature("QUJD", "{}", "c2ln") }
    }

    /**
     * Both checks accept the app's own package and refuse a foreign one or a null context. isYou
     * also accepts the installer package once the Play Store install source is set, which isCute
     * still refuses. With foolList set, verifyAdSdk and checkFoolList throw unless the list holds
     * the app's own package.
     */
    @Test
    fun foolToolsRefuseAForeignPackage() {
        val own = app.packageName
        assertTrue(FoolTools.isCute(app, own) && FoolTools.isYou(app, own))
        assertFalse(FoolTools.isCute(app, "com.other.app") || FoolTools.isYou(app, "com.other.app") || FoolTools.isCute(null, own))
        shadowOf(app.packageManager).setInstallSourceInfo(own, "com.android.vending", "com.android.vending")
        assertTrue(FoolTools.isYou(app, "com.android.vending"))
        assertFalse(FoolTools.isCute(app, "com.android.vending"))
        AdManager2.foolList = mutableListOf("com.other.app")
        assertThrows(IllegalArgumentException::class.java) { AdController.verifyAdSdk() }
        assertThrows(IllegalArgumentException::class.java) { AdCallback2.checkFoolList() }
        AdManager2.foolList = mutableListOf("com.other.app", own)
        AdController.verifyAdSdk()
        AdCallback2.checkFoolList()
        // foolList is static, so it is reset to keep later tests from throwing.
        AdManager2.foolList = null
    }
}
