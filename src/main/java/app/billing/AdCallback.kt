package app.billing

import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

/** What AdRouterImpl reports, always on the main thread. */
interface AdCallback {
    /** Details of the configured products of one billing-client type ("inapp" or "subs"). */
    fun onProductsFetched(productType: String, productInfoList: List<ProductInfo>)
    /** Every verified owned purchase, after the per-type onPurchasedProductsFetched calls. */
    fun onPurchasesRestored(purchaseInfoList: List<PurchaseInfo>)
    /** A consumable was consumed, or an already acknowledged purchase came in. */
    fun onPurchaseSuccess(purchaseInfo: PurchaseInfo)
    fun onPurchasedProductsFetched(productType: ProductType, purchaseInfoList: List<PurchaseInfo>)
    /** A non-consumable or subscription was acknowledged. */
    fun onPurchaseAcknowledged(purchaseInfo: PurchaseInfo)
    fun onBillingError(adRouterImpl: AdRouterImpl, billingResponse: BillingResponse)
}
