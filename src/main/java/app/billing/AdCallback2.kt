/*
 * Wraps AdRouterImpl billing for the app: init reads product ids and prices from a GpConfig,
 * builds and connects the router, and registers one callback that keeps in-memory lists of fetched
 * products, owned in-app items and subscriptions. purchase and subscribe record the requested
 * product id so later billing errors can be attributed to it, then hand off to the router. Results
 * come back through the callback, which persists owned items in CounterStore, forwards events to
 * AdManager2.callBack and reports analytics and revenue. Every call that touches adRouter is
 * guarded by initialized, so init must succeed before purchase, subscribe, initDeferred or clear
 * reach the router.
 */
package app.billing

import app.strings.StringDecoder
import app.ads.AdManager2
import app.analytics.AnalyticsHelper
import app.analytics.CounterStore
import app.analytics.DebugLog
import app.analytics.ToastHelper
import android.app.Activity
import android.app.Application
import android.text.TextUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.bean.GpConfig
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

object AdCallback2 {
    /**
     * Product id of the most recent purchase or subscribe request; onBillingError reads it to
     * attribute a failure, and it is never reset, so a later error is tied to the last requested
     * product.
     */
    private var currentProductId: String? = null

    /**
     * Assigned only inside init; reading it before initialized is true would throw, which is why
     * every use checks initialized first.
     */
    private lateinit var adRouter: AdRouterImpl
    /**
     * Set to true only at the end of init, after the callback is registered, so an early return
     * leaves it false and a later init call can try again.
     */
    private var initialized = false
    /**
     * Owned items; filled with non-consumables on purchase success and replaced with the
     * acknowledged INAPP purchases whenever purchased products are fetched.
     */
    private val purchasedInApps = mutableListOf<PurchaseInfo>()
    /**
     * Products reported by the router across all onProductsFetched calls, appended without
     * deduplication.
     */
    private val products = mutableListOf<ProductInfo>()
    /**
     * Owned subscriptions; isSubscribed answers only from this in-memory list.
     */
    private val purchasedSubs = mutableListOf<PurchaseInfo>()
    /**
     * Price strings from the config, keyed by the untrimmed productId; an id present in more than
     * one config list keeps the value from the last list read (subscriptions are read last).
     */
    private val prices = mutableMapOf<String, String>()
    /**
     * Records which decoded product-type keys have been fetched, so products are forwarded only
     * once the required fetches are in.
     */
    private val fetchStatus = mutableMapOf<String, Boolean>()

    /**
     * Returns the prices map itself, so callers see entries added by a later init.
     */
    fun getParamMap(): Map<String, String> = prices
    val productList: List<ProductInfo> get() = products
    val purchasedList: List<PurchaseInfo> get() = purchasedInApps
    val restoredList: List<PurchaseInfo> get() = purchasedSubs
    /**
     * Ends the router connection but leaves initialized true, so later calls still go to the ended
     * router.
     */
    fun clear() { if (initialized) adRouter.end() }

    /**
     * A null config is checked before initialized, so a null config always logs even after a
     * successful init; a disabled purchase flag also returns without building the router.
     */
    fun init(application: Application,gpConfig: GpConfig?) {
        if (gpConfig==null){
            DebugLog.logWithTag(
                StringDecoder.decode("", ""),
                StringDecoder.decode("", "")
            )
            return
        }
        if (initialized) return
        // Init purchases here.
        if (!gpConfig.isNeedPurchase){
            DebugLog.logWithTag(
                StringDecoder.decode("", ""),
                StringDecoder.decode("", "")
            )
            return
        }
        // Each config list yields trimmed ids for the router builder and a trimmed dollar price in
        // prices; a null list simply contributes nothing.
        val consumables = mutableListOf<String>()
        gpConfig.consumableIds?.forEach{
            prices.put(it.productId, it.dollar_price.trim())
            consumables.add(it.productId.trim())
        }
        val nonConsumables = mutableListOf<String>()
        gpConfig.nonConsumableIds?.forEach{
            prices.put(it.productId, it.dollar_price.trim())
            nonConsumables.add(it.productId.trim())
        }
        val subscriptionIds = mutableListOf<String>()
        gpConfig.subscribeIds?.forEach{
            prices.put(it.productId, it.dollar_price.trim())
            subscriptionIds.add(it.productId.trim())
        }
        // The builder chain configures all three product groups plus auto-connect, auto-restore
        // and retry before build, so the router starts working as soon as it is created.
        adRouter = AdRouterImpl(application,gpConfig.license_key?.trim())
            .consumables(consumables)
            .nonConsumables(nonConsumables)
            .subscriptions(subscriptionIds)
            .autoConnect()
            .autoRestore()
            .retry()
            .build()
        // The callback is registered before initialized is set; events from the router update this
        // object's lists and forward to AdManager2.callBack.
        adRouter.setCallback(object : AdCallback {
            override fun onProductsFetched(productType: String, productInfoList: List<ProductInfo>) {
                // Marks one of two decoded type keys as fetched; any other productType hits error
                // and throws IllegalStateException from inside the callback.
                when (productType) {
                    StringDecoder.decode("", "") -> {
                        fetchStatus.put(StringDecoder.decode("", ""),true)
                    }
                    StringDecoder.decode("", "") -> {
                        fetchStatus.put(StringDecoder.decode("", ""),true)
                    }
                    else -> error(StringDecoder.decode("", ""))
                }

                productInfoList.forEach {
                    this@AdCallback2.products.add(it)
                }

                // Products are forwarded only after the first key is marked and either no
                // subscription ids were configured or the second key is marked too; for example,
                // with subscriptions configured, the first fetch alone forwards nothing and the
                // second forwards the combined list.
                if (fetchStatus[StringDecoder.decode("", "")]==true){
                    if (subscriptionIds.isEmpty() || fetchStatus[StringDecoder.decode("", "")]==true){
                        products.forEach {
                            DebugLog.logWithTag(
                                StringDecoder.decode(
                                    "",
                                    ""
                                ), StringDecoder.decode(
                                    "",
                                    ""
                                ) + it.product +StringDecoder.decode(
                                    "",
                                    ""
                                ) + it.skuProductType
                            )
                        }
                        AdManager2.callBack?.onProductsFetched(products)
                    }
                }
            }

            override fun onPurchasesRestored(purchaseInfoList: List<PurchaseInfo>) {
                DebugLog.logWithTag(
                    StringDecoder.decode(
                        "",
                        ""
                    ), StringDecoder.decode(
                        "",
                        ""
                    ) + purchaseInfoList.size
                )
                // Restored purchases are only logged here; they do not change the owned lists, and
                // the loading dialog is hidden afterwards.
                for (purchaseInfo in purchaseInfoList) {
                    DebugLog.logWithTag(
                        StringDecoder.decode(
                            "",
                            ""
                        ),
                        StringDecoder.decode(
                            "",
                            ""
                        ) + purchaseInfo.product + StringDecoder.decode(
                            "",
                            ""
                        ) + purchaseInfo.quantity
                    )
                }
                // Hide Loading dialog
                AdManager2.hideLoadingDialog()
            }

            override fun onPurchaseSuccess(purchaseInfo: PurchaseInfo) {
                DebugLog.logWithTag(
                    StringDecoder.decode(
                        "",
                        ""
                    ),
                    StringDecoder.decode(
                        "",
                        ""
                    ) + purchaseInfo.product
                )
                // Non-consumables are added once per product id and persisted even when already
                // listed; subscriptions are added once but not persisted; consumables are not
                // stored at all.
                if (purchaseInfo.skuProductType === SkuProductType.NON_CONSUMABLE) {
                    var duplicate = false
                    for (info in purchasedInApps) {
                        if (info.product == purchaseInfo.product) {
                            duplicate = true
                            break
                        }
                    }
                    if (!duplicate) {
                        purchasedInApps.add(purchaseInfo)
                    }
                    persistPurchase(purchaseInfo.product)
                } else if (purchaseInfo.skuProductType === SkuProductType.SUBSCRIPTION) {
                    var duplicate = false
                    for (info in purchasedSubs) {
                        if (info.product == purchaseInfo.product) {
                            duplicate = true
                            break
                        }
                    }
                    if (!duplicate) {
                        purchasedSubs.add(purchaseInfo)
                    }
                }
                // Every successful purchase, whatever its type, is forwarded, counted in analytics
                // and passed to trackRevenue.
                AdManager2.callBack?.onPurchaseSuccess(purchaseInfo)
                AnalyticsHelper.trackMessage(purchaseInfo.product)
                trackRevenue(purchaseInfo)
            }

            override fun onPurchasedProductsFetched(
                productType: ProductType,
                purchaseInfoList: List<PurchaseInfo>
            ) {
                // INAPP and SUBS each clear their list and refill it with acknowledged purchases
                // only, so an unacknowledged purchase is dropped from the owned state; COMBINED
                // only logs and other types do nothing.
                when (productType) {
                    ProductType.INAPP -> {
                        purchasedInApps.clear()
                        DebugLog.logWithTag(
                            StringDecoder.decode(
                                "",
                                ""
                            ),
                            StringDecoder.decode(
                                "",
                                ""
                            ) + purchaseInfoList.size
                        )
                        for (purchaseInfo in purchaseInfoList) {
                            DebugLog.logWithTag(
                                StringDecoder.decode(
                                    "",
                                    ""
                                ),
                                StringDecoder.decode(
                                    "",
                                    ""
                                ) + purchaseInfo.originalJson
                            )
                            // Only acknowledged in-app purchases are persisted to CounterStore and
                            // kept as owned.
                            if (purchaseInfo.isAcknowledged) {
                                persistPurchase(purchaseInfo.getProduct())
                                purchasedInApps.add(purchaseInfo)
                            }
                        }
                    }

                    ProductType.SUBS -> {
                        purchasedSubs.clear()
                        DebugLog.logWithTag(
                            StringDecoder.decode(
                                "",
                                ""
                            ),
                            StringDecoder.decode(
                                "",
                                ""
                            ) + purchaseInfoList.size
                        )
                        for (purchaseInfo in purchaseInfoList) {
                            DebugLog.logWithTag(
                                StringDecoder.decode(
                                    "",
                                    ""
                                ),
                                StringDecoder.decode(
                                    "",
                                    ""
                                ) + purchaseInfo.originalJson
                            )
                            if (purchaseInfo.isAcknowledged) {
                                purchasedSubs.add(purchaseInfo)
                            }
                        }
                    }

                    ProductType.COMBINED -> {
                        DebugLog.logWithTag(
                            StringDecoder.decode(
                                "",
                                ""
                            ),
                            StringDecoder.decode(
                                "",
                                ""
                            ) + purchaseInfoList.size
                        )
                    }

                    else -> {}
                }
                // The forwarded list is the full list received, including unacknowledged purchases
                // that were filtered out of the local lists.
                AdManager2.callBack?.onPurchasedProductsFetched(productType,purchaseInfoList)
            }

            // Acknowledgement persists the product regardless of its type and fires the same
            // success callback, analytics and revenue as onPurchaseSuccess, so a purchase reported
            // through both paths is tracked twice.
            override fun onPurchaseAcknowledged(purchaseInfo: PurchaseInfo) {
                DebugLog.logWithTag(
                    StringDecoder.decode("", ""),
                    StringDecoder.decode(
                        "",
                        ""
                    ) + purchaseInfo.product
                )
                persistPurchase(purchaseInfo.product)
                AdManager2.callBack?.onPurchaseSuccess(purchaseInfo)
                AnalyticsHelper.trackMessage(purchaseInfo.product)
                trackRevenue(purchaseInfo)
            }

            override fun onBillingError(adRouterImpl: AdRouterImpl, billingResponse: BillingResponse) {
                // The listed error types need no extra handling; any other type adds a log line
                // before the common log below.
                when (billingResponse.getErrorType()) {
                    ErrorType.CLIENT_NOT_READY,
                    ErrorType.CLIENT_DISCONNECTED,
                    ErrorType.PRODUCT_NOT_EXIST,
                    ErrorType.CONSUME_ERROR,
                    ErrorType.CONSUME_WARNING,
                    ErrorType.ACKNOWLEDGE_ERROR,
                    ErrorType.ACKNOWLEDGE_WARNING,
                    ErrorType.FETCH_PURCHASED_PRODUCTS_ERROR,
                    ErrorType.BILLING_ERROR,
                    ErrorType.USER_CANCELED,
                    ErrorType.SERVICE_UNAVAILABLE,
                    ErrorType.BILLING_UNAVAILABLE,
                    ErrorType.ITEM_UNAVAILABLE,
                    ErrorType.DEVELOPER_ERROR,
                    ErrorType.ERROR,
                    ErrorType.ITEM_ALREADY_OWNED,
                    ErrorType.ITEM_NOT_OWNED -> {}

                    else -> DebugLog.logWithTag(
                        StringDecoder.decode("", ""), StringDecoder.decode(
                            "",
                            ""
                        )
                    )
                }
                DebugLog.logWithTag(
                    StringDecoder.decode("", ""),
                    StringDecoder.decode("", "") + billingResponse.getErrorType() + StringDecoder.decode(
                        "",
                        ""
                    ) + billingResponse.getResponseCode() + StringDecoder.decode(
                        "",
                        ""
                    ) + billingResponse.getDebugMessage()
                )
                // BILLING_ERROR is only logged: no toast, no failure callback, and the loading
                // dialog is not hidden.
                if (ErrorType.BILLING_ERROR != billingResponse.getErrorType()) {
                    currentProductId?.let {
                        AnalyticsHelper.trackTriple(it, billingResponse.getErrorType().toString(), billingResponse.getDebugMessage())
                    }
                    // The toast shows the debug message, or the error type name when the message
                    // is null or empty.
                    if (TextUtils.isEmpty(billingResponse.getDebugMessage())) {
                        ToastHelper.showToast(billingResponse.getErrorType().toString())
                    } else {
                        ToastHelper.showToast(billingResponse.getDebugMessage())
                    }
                    // A failure with no recorded product id is reported with an empty product id.
                    AdManager2.callBack?.onPurchaseFail(
                        currentProductId ?: "",
                        billingResponse.getResponseCode(),
                        billingResponse.getErrorType().toString(),
                        billingResponse.getDebugMessage()
                    )
                    // Hide Loading dialog
                    AdManager2.hideLoadingDialog()
                }
            }
        })
        initialized = true
    }

    /**
     * The key is a decoded prefix followed by the product id; a null id is concatenated as the
     * text null.
     */
    fun persistPurchase(productId: String?) {
        // Use CounterStore to store purchase state
        val key = StringDecoder.decode("", "") + productId
        // putBoolean takes the value first and the key second; the flag is only ever set to true
        // here, never cleared.
        CounterStore.getInstance().putBoolean(true, key)
    }

    /**
     * The product id is stored before the router call so that any billing error raised for this
     * request can be attributed to it.
     */
    fun purchase(activity: Activity, productId: String) {
        if (initialized) {
            currentProductId = productId
            adRouter.purchase(activity, productId)
            // Runs after the purchase flow has been started, so an exception here does not stop
            // the request already handed to the router.
            checkFoolList()
        } else {
            // Without init the request fails at once: the loading dialog is hidden and the
            // callback gets code 999999 with the PRODUCT_NOT_EXIST type name.
            AdManager2.hideLoadingDialog()
            AdManager2.callBack?.onPurchaseFail(
                productId,
                999999,
                ErrorType.PRODUCT_NOT_EXIST.toString(),
                StringDecoder.decode(
                    "",
                    ""
                )
            )
        }
    }

    /**
     * Same flow as purchase, but starts a subscription through the router.
     */
    fun subscribe(activity: Activity, productId: String) {
        if (initialized) {
            currentProductId = productId
            adRouter.subscribe(activity, productId)
            checkFoolList()
        } else {
            AdManager2.hideLoadingDialog()
            AdManager2.callBack?.onPurchaseFail(
                productId,
                999999,
                ErrorType.PRODUCT_NOT_EXIST.toString(),
                StringDecoder.decode(
                    "",
                    ""
                )
            )
        }
    }

    /**
     * A null foolList skips the check; otherwise at least one trimmed entry must satisfy
     * FoolTools.isYou, and an empty list therefore always throws IllegalArgumentException to the
     * caller of purchase or subscribe.
     */
    fun checkFoolList() {
        AdManager2.foolList?.let {
            var isYou = false
            for (item in it) {
                if (FoolTools.isYou(AdManager2.application, item.trim())) {
                    isYou = true
                    break
                }
            }
            if (!isYou) {
                throw IllegalArgumentException(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                )
            }  else {
                DebugLog.logMessage(
                    StringDecoder.decode("", "")
                )
            }
        }
    }

    /**
     * Reflects only purchases seen in this process; before the router reports fetched or
     * successful subscriptions this returns false.
     */
    fun isSubscribed(productId: String): Boolean {
        if (purchasedSubs.isEmpty()) {
            return false
        }
        for (purchaseInfo in purchasedSubs) {
            if (productId == purchaseInfo.product) {
                return true
            }
        }
        return false
    }

    /**
     * Reads the flag stored in CounterStore for the given placement.
     */
    fun getPlacementReady(placement: String): Boolean {
        // The key is a decoded prefix plus the placement, read from the same CounterStore that
        // persistPurchase writes to.
        val key = StringDecoder.decode("", "") + placement
        return CounterStore.getInstance().getBoolean(key)
    }

    /**
     * Does nothing before a successful init.
     */
    fun initDeferred() {
        if (initialized) {
            adRouter.startDeferredInit()
        }
    }

    /**
     * Sends one analytics event per purchase and, when an Adjust event key is configured, one
     * Adjust revenue event.
     */
    fun trackRevenue(purchaseInfo: PurchaseInfo) {
        // Use ProductInfo for price extraction
        val productInfo = purchaseInfo.productInfo
        // Type codes: 3 for subscription, 1 for consumable, 2 for anything else, including
        // non-consumable.
        val type = if (purchaseInfo.skuProductType === SkuProductType.SUBSCRIPTION) 3 else if (purchaseInfo.skuProductType === SkuProductType.CONSUMABLE) 1 else 2
        if (purchaseInfo.skuProductType === SkuProductType.SUBSCRIPTION) {
            // The price comes from the first offer's first pricing phase; a missing value becomes
            // 0, while an empty offer or phase list makes get(0) throw.
            val priceMicros = productInfo?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.priceAmountMicros
            val currency = productInfo?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.priceCurrencyCode
            // The value passed is micros divided by one million and then multiplied by 1000; for
            // example, 4990000 micros gives 4.99 and then 4990.0.
            AnalyticsHelper.trackDetailed(
                purchaseInfo.product,
                productInfo?.name ?: purchaseInfo.product,
                type,
                (priceMicros ?: 0L) / 1000000.0 * 1000,
                currency ?: StringDecoder.decode("", "")
            )
            // Adjust tracking for subscription
            val gpConfig = AdManager2.loadConfig()?.gpConfig
            // The config is loaded again on each call, and a blank key after trimming skips Adjust
            // tracking.
            val adjustEventKey = gpConfig?.adjust_event_key?.trim()
            if (!TextUtils.isEmpty(adjustEventKey)) {
                AdjustEvent(adjustEventKey).run {
                    // Adjust receives the price in major units, for example 4.99 for 4990000
                    // micros, with a decoded fallback currency when none is known.
                    setRevenue((priceMicros ?: 0L) / 1000000.0, currency ?: StringDecoder.decode("", ""))
                    Adjust.trackEvent(this)
                }
            }
        } else {
            // INAPP/consumable/non-consumable
            val priceMicros = productInfo?.oneTimePurchaseOfferDetails?.priceAmountMicros
            // One-time products take price and currency from the one-time offer details, with the
            // same fallbacks and scaling as the subscription branch.
            val currency = productInfo?.oneTimePurchaseOfferDetails?.priceCurrencyCode
            AnalyticsHelper.trackDetailed(
                purchaseInfo.product,
                productInfo?.name ?: purchaseInfo.product,
                type,
                (priceMicros ?: 0L) / 1000000.0 * 1000,
                currency ?: StringDecoder.decode("", "")
            )
            // Adjust tracking for INAPP
            val gpConfig = AdManager2.loadConfig()?.gpConfig
            val adjustEventKey = gpConfig?.adjust_event_key?.trim()
            if (!TextUtils.isEmpty(adjustEventKey)) {
                AdjustEvent(adjustEventKey).run {
                    setRevenue((priceMicros ?: 0L) / 1000000.0, currency ?: StringDecoder.decode("", ""))
                    Adjust.trackEvent(this)
                }
            }
        }
    }
}
