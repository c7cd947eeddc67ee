// Stands in for the Play Billing client's Purchase (the Play Store can't be reached here):
// a purchase of the local store, made by LocalStore.addOwnedPurchase / queuePurchase.
package com.android.billingclient.api

data class Purchase(
    val productId: String,
    val originalJson: String,
    val signature: String,
    val purchaseToken: String,
    val quantity: Int = 1,
    val productType: String = BillingClient.ProductType.INAPP,
) {
    var isAcknowledged = false
        internal set
}
