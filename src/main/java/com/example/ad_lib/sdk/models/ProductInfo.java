package com.example.ad_lib.sdk.models;

import com.android.billingclient.api.ProductDetails;
import com.example.ad_lib.sdk.enums.SkuProductType;

import java.util.List;

/** A store product as the library reports it: the billing client's ProductDetails and its kind here. */
public class ProductInfo {
    private final ProductDetails productDetails;
    private final SkuProductType skuProductType;

    public ProductInfo(ProductDetails productDetails, SkuProductType skuProductType) {
        this.productDetails = productDetails;
        this.skuProductType = skuProductType;
    }

    public ProductDetails getProductDetails() { return productDetails; }

    public String getProduct() { return productDetails.getProductId(); }

    public SkuProductType getSkuProductType() { return skuProductType; }

    public String getName() { return productDetails.getName(); }

    /** Price of a one-time product (null for a subscription). */
    public ProductDetails.OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return productDetails.getOneTimePurchaseOfferDetails();
    }

    /** Offers of a subscription (null for a one-time product). */
    public List<ProductDetails.SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return productDetails.getSubscriptionOfferDetails();
    }

    @Override
    public String toString() { return "ProductInfo(" + getProduct() + ", " + skuProductType + ")"; }
}
