/*
 * Sets up Play Billing through a builder: the id lists and flags are set first, then build
 * connects when autoConnect is on. A successful setup fetches one-time products, then
 * subscriptions, then restores owned purchases if autoRestore is on, and fills the products map.
 * Purchases launched from that map, and restored ones, are signature-checked, then consumed or
 * acknowledged by settle. Every failure goes through report to onBillingError, and failed or lost
 * connections are retried on a main-thread handler.
 */
package app.billing

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import app.strings.StringDecoder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

/**
 * Play Billing over BillingClient: connects, fetches the configured products, restores owned purchases,
 * launches purchases, verifies, consumes / acknowledges them, and reports everything to an [AdCallback].
 */
class AdRouterImpl(application: Application, private val licenseKey: String?) {
    /**
     * skuTypeOf checks this list first, then subscriptionIds; an id in neither list counts as
     * non-consumable.
     */
    private val consumableIds = mutableListOf<String>()
    private val nonConsumableIds = mutableListOf<String>()
    private val subscriptionIds = mutableListOf<String>()
    private var autoConnect = false
    private var autoRestore = false
    private var retry = false
    private var callback: AdCallback? = null
    /**
     * Every purchase result from the store comes back through onPurchasesUpdated.
     */
    private val client = BillingClient(application) { result, purchases -> onPurchasesUpdated(result, purchases) }
    /**
     * Filled only by a successful product fetch; launch refuses any id missing here, so purchases
     * start only after fetching.
     */
    private val products = mutableMapOf<String, ProductInfo>()
    private val fetchedTypes = mutableSetOf<String>() // reported once: a reconnect doesn't report them again
    private val handler = Handler(Looper.getMainLooper())
    private var retries = 0

    fun consumables(ids: List<String>) = apply { consumableIds += ids }
    fun nonConsumables(ids: List<String>) = apply { nonConsumableIds += ids }
    fun subscriptions(ids: List<String>) = apply { subscriptionIds += ids }
    fun autoConnect() = apply { autoConnect = true }
    fun autoRestore() = apply { autoRestore = true }
    /** Reconnects up to [MAX_RETRIES] times after a failed setup or a disconnect, waiting 2, 4, 8 s. */
    fun retry() = apply { retry = true }
    /**
     * Without autoConnect nothing connects until startDeferredInit is called.
     */
    fun build() = apply { if (autoConnect) connect() }
    /**
     * While no callback is set, every result and error is dropped.
     */
    fun setCallback(callback: AdCallback) { this.callback = callback }

    /** Connects when not connected (what autoConnect does at build). */
    fun startDeferredInit() { if (!client.isReady) connect() }

    /** Ends the connection; no answer or retry follows. */
    fun end() {
        // Pending reconnects are removed first, so a queued startDeferredInit cannot reopen the
        // connection.
        handler.removeCallbacksAndMessages(null)
        client.endConnection()
    }

    /** Purchase of a one-time product (consumable or non-consumable). */
    fun purchase(activity: Activity, productId: String) = launch(activity, productId, consumableIds + nonConsumableIds)

    /** Purchase of a subscription. */
    fun subscribe(activity: Activity, productId: String) = launch(activity, productId, subscriptionIds)

    private fun connect() = client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // Resetting gives a later disconnect its full three attempts.
                retries = 0
                // Runs on every successful setup; fetchedTypes skips any type already fetched.
                fetchProducts()
            } else {
                report(billingResult, ErrorType.BILLING_ERROR)
                reconnect()
            }
        }

        override fun onBillingServiceDisconnected() {
            report(ErrorType.CLIENT_DISCONNECTED, BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected")
            reconnect()
        }
    })

    private fun reconnect() {
        // Nothing is retried unless retry() was called, and nothing once three attempts are used.
        if (!retry || retries >= MAX_RETRIES) return
        // Delay is 1000 shifted by the incremented count: 2,000, 4,000, then 8,000 ms;
        // startDeferredInit connects only if the client is not ready.
        handler.postDelayed({ startDeferredInit() }, 1000L shl ++retries)
    }

    /**
     * Each step runs its next even when it fails, so a failed one-time query still leads to
     * subscriptions and restore.
     */
    private fun fetchProducts() =
        fetchProducts(BillingClient.ProductType.INAPP, consumableIds + nonConsumableIds) {
            fetchProducts(BillingClient.ProductType.SUBS, subscriptionIds) { if (autoRestore) restore() }
        }

    // AdCallback2 reads the product type under its hidden names.
    private fun fetchProducts(type: String, ids: List<String>, next: () -> Unit) {
        if (type in fetchedTypes) return next()
        // An empty id list counts as fetched and reports an empty list without a query.
        if (ids.isEmpty()) {
            fetchedTypes += type
            callback?.onProductsFetched(StringDecoder.decode("", ""), emptyList())
            return next()
        }
        client.queryProductDetailsAsync(type, ids) { result, list ->
            if (result.responseCode == BillingResponseCode.OK) {
                // Only an OK result marks the type fetched, so a failed query is tried again after
                // the next successful setup.
                fetchedTypes += type
                callback?.onProductsFetched(StringDecoder.decode("", ""), list.map { d -> ProductInfo(d, skuTypeOf(d.productId)).also { products[d.productId] = it } })
            } else report(result)
            next()
        }
    }

    /**
     * A type whose query fails adds an empty list, so onPurchasesRestored still fires with
     * whatever the other type found.
     */
    private fun restore() = restore(ProductType.INAPP, BillingClient.ProductType.INAPP) { inApps ->
        restore(ProductType.SUBS, BillingClient.ProductType.SUBS) { subs -> callback?.onPurchasesRestored(inApps + subs) }
    }

    private fun restore(type: ProductType, clientType: String, next: (List<PurchaseInfo>) -> Unit) =
        client.queryPurchasesAsync(clientType) { result, purchases ->
            if (result.responseCode != BillingResponseCode.OK) {
                report(result, ErrorType.FETCH_PURCHASED_PRODUCTS_ERROR)
                return@queryPurchasesAsync next(emptyList())
            }
            // Unverified purchases are reported one by one and left out of both the lists and
            // settle.
            val (good, bad) = purchases.partition { verified(it) }
            bad.forEach { report(ErrorType.BILLING_ERROR, BillingResponseCode.ERROR, "Owned purchase not verified: ${it.productId}") }
            val infos = good.map { info(it, it.isAcknowledged) }
            callback?.onPurchasedProductsFetched(type, infos)
            good.filter { !it.isAcknowledged }.forEach { settle(it) } // paid but never delivered
            next(infos)
        }

    /**
     * purchase allows consumable and non-consumable ids, subscribe only subscription ids;
     * subscribing with a fetched consumable id still reports PRODUCT_NOT_EXIST.
     */
    private fun launch(activity: Activity, productId: String, ids: List<String>) {
        if (!client.isReady) return report(ErrorType.CLIENT_NOT_READY, BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not ready")
        val product = products[productId]
        if (productId !in ids || product == null) return report(ErrorType.PRODUCT_NOT_EXIST, BillingResponseCode.ITEM_UNAVAILABLE, "Product not found: $productId")
        // One-time products have no subscription offers, so their token is null; subscriptions use
        // the first offer.
        val offerToken = product.subscriptionOfferDetails?.firstOrNull()?.offerToken
        val result = client.launchBillingFlow(activity, product.productDetails, offerToken)
        // An OK result only means the flow opened; the outcome arrives in onPurchasesUpdated.
        if (result.responseCode != BillingResponseCode.OK) report(result)
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // A cancel arrives here as USER_CANCELED through errorTypeOf.
        if (result.responseCode != BillingResponseCode.OK || purchases == null) return report(result)
        purchases.forEach {
            if (verified(it)) settle(it)
            else report(ErrorType.ERROR, BillingResponseCode.ERROR, "Purchase not verified: ${it.productId}")
        }
    }

    /** Consumes a consumable, acknowledges anything else not yet acknowledged. */
    private fun settle(purchase: Purchase) {
        val info = info(purchase, purchase.isAcknowledged)
        when {
            // Consumables are consumed even when already acknowledged, since this branch is tested
            // first.
            info.skuProductType == SkuProductType.CONSUMABLE -> client.consumeAsync(info.purchaseToken) { r, _ ->
                if (r.responseCode == BillingResponseCode.OK) callback?.onPurchaseSuccess(info) else report(r, ErrorType.CONSUME_ERROR)
            }
            info.isAcknowledged -> callback?.onPurchaseSuccess(info)
            else -> client.acknowledgePurchase(info.purchaseToken) { r ->
                if (r.responseCode == BillingResponseCode.OK) callback?.onPurchaseAcknowledged(info(purchase, true))
                else report(r, ErrorType.ACKNOWLEDGE_ERROR)
            }
        }
    }

    /**
     * Any exception from the verifier counts as unverified.
     */
    private fun verified(purchase: Purchase): Boolean {
        try {
            return SignatureVerifier.verifySignature(licenseKey, purchase.originalJson, purchase.signature)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Product details come from the map and are null for a product that was never fetched.
     */
    private fun info(purchase: Purchase, acknowledged: Boolean) =
        PurchaseInfo(purchase, skuTypeOf(purchase.productId), products[purchase.productId], acknowledged)

    private fun skuTypeOf(productId: String) = when (productId) {
        in consumableIds -> SkuProductType.CONSUMABLE
        in subscriptionIds -> SkuProductType.SUBSCRIPTION
        else -> SkuProductType.NON_CONSUMABLE
    }

    private fun report(result: BillingResult, type: ErrorType = errorTypeOf(result.responseCode)) =
        report(type, result.responseCode, result.debugMessage)

    private fun report(type: ErrorType, code: Int, message: String) {
        callback?.onBillingError(this, BillingResponse(type, code, message))
    }

    /**
     * Any response code not listed maps to ErrorType.ERROR.
     */
    private fun errorTypeOf(code: Int) = when (code) {
        BillingResponseCode.SERVICE_DISCONNECTED -> ErrorType.CLIENT_DISCONNECTED
        BillingResponseCode.USER_CANCELED -> ErrorType.USER_CANCELED
        BillingResponseCode.SERVICE_UNAVAILABLE -> ErrorType.SERVICE_UNAVAILABLE
        BillingResponseCode.BILLING_UNAVAILABLE -> ErrorType.BILLING_UNAVAILABLE
        BillingResponseCode.ITEM_UNAVAILABLE -> ErrorType.ITEM_UNAVAILABLE
        BillingResponseCode.DEVELOPER_ERROR -> ErrorType.DEVELOPER_ERROR
        BillingResponseCode.ITEM_ALREADY_OWNED -> ErrorType.ITEM_ALREADY_OWNED
        BillingResponseCode.ITEM_NOT_OWNED -> ErrorType.ITEM_NOT_OWNED
        else -> ErrorType.ERROR
    }

    private companion object {
        const val MAX_RETRIES = 3
    }
}
