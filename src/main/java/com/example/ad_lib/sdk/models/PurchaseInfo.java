/*
 * Wraps a billing-library Purchase together with a product type, optional product details and an
 * acknowledgement flag, all fixed at construction. Product id, quantity, JSON and token are read
 * live from the wrapped purchase on each call, so a null purchase makes those getters throw.
 */
package com.example.ad_lib.sdk.models;

import com.android.billingclient.api.Purchase;
import com.example.ad_lib.sdk.enums.SkuProductType;

/** A verified purchase as the library reports it. */
public class PurchaseInfo {
    private final Purchase purchase;
    private final SkuProductType skuProductType;
    private final ProductInfo productInfo;
    /**
     * The caller supplies this flag rather than it being read from the wrapped purchase, so
     * isAcknowledged reports what the creator decided.
     */
    private final boolean acknowledged;

    public PurchaseInfo(Purchase purchase, SkuProductType skuProductType, ProductInfo productInfo, boolean acknowledged) {
        this.purchase = purchase;
        this.skuProductType = skuProductType;
        this.productInfo = productInfo;
        this.acknowledged = acknowledged;
    }

    public String getProduct() { return purchase.getProductId(); }

    public int getQuantity() { return purchase.getQuantity(); }

    public SkuProductType getSkuProductType() { return skuProductType; }

    public String getOriginalJson() { return purchase.getOriginalJson(); }

    public String getPurchaseToken() { return purchase.getPurchaseToken(); }

    public boolean isAcknowledged() { return acknowledged; }

    /** The product's details, when they were fetched (null otherwise). */
    public ProductInfo getProductInfo() { return productInfo; }

    /**
     * This goes through getProduct, so it also needs a non-null purchase.
     */
    @Override
    public String toString() { return "PurchaseInfo(" + getProduct() + ", " + skuProductType + ", acknowledged=" + acknowledged + ")"; }
}
