// Stands in for the Play Billing client (com.android.billingclient): the Play Store can't be reached here.
// Only what app.billing.AdRouterImpl calls, over a small local store (LocalStore); every answer comes
// on the main looper, as the real client's do.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}
fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) }
fun interface ConsumeResponseListener { fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(billingResult: BillingResult) }

/**
 * The real client is made through BillingClient.newBuilder(context) with setListener and build.
 * This stub has a public constructor, takes the listener directly, and never uses the context.
 */
class BillingClient(context: Context, private val purchasesUpdatedListener: PurchasesUpdatedListener) {
    object ProductType { const val INAPP = "inapp"; const val SUBS = "subs" }
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1; const val OK = 0; const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2; const val BILLING_UNAVAILABLE = 3; const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5; const val ERROR = 6; const val ITEM_ALREADY_OWNED = 7; const val ITEM_NOT_OWNED = 8
    }

    private val main = Handler(Looper.getMainLooper())
    private var stateListener: BillingClientStateListener? = null
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        stateListener = listener
        LocalStore.clients += this
        main.post {
            val code = LocalStore.connectionResponseCode
            isReady = code == BillingResponseCode.OK
            listener.onBillingSetupFinished(BillingResult(code, if (isReady) "" else "Billing setup failed"))
        }
    }

    /** No answer comes after this, as with the real client. */
    fun endConnection() {
        isReady = false
        stateListener = null
        LocalStore.clients -= this
        main.removeCallbacksAndMessages(null)
    }

    internal fun drop() {
        if (!isReady) return
        isReady = false
        main.post { stateListener?.onBillingServiceDisconnected() }
    }

    /**
     * The real method takes a QueryProductDetailsParams object; this stub takes the product type
     * and ids directly.
     */
    fun queryProductDetailsAsync(productType: String, productIds: List<String>, listener: ProductDetailsResponseListener) {
        val ready = isReady
        main.post {
            if (!ready) listener.onProductDetailsResponse(disconnected(), emptyList())
            else listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK),
                LocalStore.products.filter { it.productType == productType && it.productId in productIds })
        }
    }

    fun queryPurchasesAsync(productType: String, listener: PurchasesResponseListener) {
        val ready = isReady
        main.post {
            if (!ready) listener.onQueryPurchasesResponse(disconnected(), emptyList())
            else listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK),
                LocalStore.owned.filter { it.productType == productType })
        }
    }

    /** Opens the (absent) purchase screen: the answer goes to the PurchasesUpdatedListener. Unpaid unless a test queued a purchase. */
    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails, offerToken: String? = null): BillingResult {
        // The real method takes an Activity and BillingFlowParams and opens the Play purchase
        // screen. This stub takes the product and offer token directly, ignores the activity, and
        // shows nothing.
        if (!isReady) return disconnected()
        if (productDetails !in LocalStore.products) return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable")
        if (productDetails.productType == ProductType.SUBS && productDetails.subscriptionOfferDetails.orEmpty().none { it.offerToken == offerToken })
            return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown subscription offer")
        val id = productDetails.productId
        if (LocalStore.owned.any { it.productId == id }) {
            main.post { purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null) }
            return BillingResult(BillingResponseCode.OK)
        }
        val queued = LocalStore.queued.remove(id)?.copy(productType = productDetails.productType)
        main.post {
            if (queued == null) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Purchase canceled"), null)
            } else {
                LocalStore.owned += queued
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(queued))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * The real consumeAsync and acknowledgePurchase take ConsumeParams and
     * AcknowledgePurchaseParams; this stub passes the purchase token directly.
     */
    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        val ready = isReady
        main.post {
            val owned = LocalStore.owned.find { it.purchaseToken == purchaseToken }
            when {
                !ready -> listener.onConsumeResponse(disconnected(), purchaseToken)
                owned == null -> listener.onConsumeResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), purchaseToken)
                else -> { LocalStore.owned -= owned; listener.onConsumeResponse(BillingResult(BillingResponseCode.OK), purchaseToken) }
            }
        }
    }

    fun acknowledgePurchase(purchaseToken: String, listener: AcknowledgePurchaseResponseListener) {
        val ready = isReady
        main.post {
            val owned = LocalStore.owned.find { it.purchaseToken == purchaseToken }
            when {
                !ready -> listener.onAcknowledgePurchaseResponse(disconnected())
                owned == null -> listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"))
                else -> { owned.isAcknowledged = true; listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
            }
        }
    }

    private fun disconnected() = BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected")
}
