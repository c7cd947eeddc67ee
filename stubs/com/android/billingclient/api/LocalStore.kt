// Stands in for the Play Store behind the Play Billing client (the store can't be reached here).
// Empty until a test's own call fills it: no products, no owned purchases, every purchase flow unpaid.
package com.android.billingclient.api

object LocalStore {
    internal val products = mutableListOf<ProductDetails>()
    internal val owned = mutableListOf<Purchase>()
    internal val queued = mutableMapOf<String, Purchase>()
    internal val clients = mutableSetOf<BillingClient>()
    private var tokens = 0

    /** What the next startConnection answers (BillingClient.BillingResponseCode). */
    var connectionResponseCode = BillingClient.BillingResponseCode.OK

    /** Adds a product to the catalogue; a subscription gets one offer with one pricing phase. */
    fun addProduct(productId: String, productType: String, name: String, priceAmountMicros: Long, priceCurrencyCode: String): ProductDetails {
        val subs = productType == BillingClient.ProductType.SUBS
        val details = ProductDetails(productId, productType, name,
            if (subs) null else ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode),
            if (!subs) null else listOf(ProductDetails.SubscriptionOfferDetails("offer-$productId",
                ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(priceAmountMicros, priceCurrencyCode))))))
        products.removeAll { it.productId == productId }
        products += details
        return details
    }

    /** Adds a purchase the user already owns (what queryPurchasesAsync answers). */
    fun addOwnedPurchase(productId: String, productType: String, originalJson: String, signature: String, acknowledged: Boolean = true): Purchase =
        Purchase(productId, originalJson, signature, "token-${++tokens}", productType = productType)
            .also { it.isAcknowledged = acknowledged; owned += it }

    /** The next purchase flow launched for productId is paid with this purchase. */
    fun queuePurchase(productId: String, originalJson: String, signature: String, quantity: Int = 1): Purchase =
        Purchase(productId, originalJson, signature, "token-${++tokens}", quantity).also { queued[productId] = it }

    /** Drops every connected client's connection (onBillingServiceDisconnected, on the main looper). */
    fun disconnect() = clients.toList().forEach { it.drop() }

    fun reset() {
        products.clear(); owned.clear(); queued.clear(); clients.clear()
        connectionResponseCode = BillingClient.BillingResponseCode.OK
    }
}
