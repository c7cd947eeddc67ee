/*
 * Declares the listener the host passes to registerSDKCallBack, with one method per outcome of
 * ads, billing, sharing, review, push token, config fetch and Facebook login.
 */
package com.example.ad_lib.sdk

import com.example.ad_lib.sdk.bean.FaceBookInfo
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

interface WCommercialSDKCallBack {
    /**
     * Interstitial callbacks default actionType to 2 and reward-video callbacks to 1; Kotlin
     * overrides inherit these defaults and may not declare their own.
     */
    fun onInterstitialShow(actionType: Int = 2)
    fun onInterstitialClose(actionType: Int = 2)
    fun onInterstitialShowFail(error: String?, actionType: Int = 2)
    /**
     * This is the only member with a body, so an implementer may skip it but must override every
     * other method.
     */
    fun onAdjustCallBack(success: Boolean) {}
    fun onBMSConfigCallBack(success: Boolean, msg: String?)
    fun onRewardVideoShow(actionType: Int = 1)
    fun onRewardVideoFinish(actionType: Int = 1)
    fun onRewardVideoClose(actionType: Int = 1)
    fun onRewardVideoShowFail(error: String?, actionType: Int = 1)
    fun onBannerShow()
    fun onBannerRemoved()
    fun onBannerShowFail(error: String?)
    fun onCardAdShow()
    fun onCardAdRemoved()
    fun onCardAdShowFail(error: String?)
    fun onShareCallBack(flag: Boolean, id: String?)
    fun onPurchaseSuccess(productInfo: PurchaseInfo?)
    /**
     * All four arguments are non-null, unlike the nullable PurchaseInfo in onPurchaseSuccess.
     */
    fun onPurchaseFail(
        result: String,
        responseCode: Int,
        responseMessage: String,
        productId: String
    )

    fun onReviewTriggerFail(msg: String)
    fun onFCMTokenCallBack(success: Boolean, token: String?, error: String?)
    fun onProductsFetched(productList: List<ProductInfo?>?)
    fun onPurchasedProductsFetched(
        productType: ProductType?,
        purchaseInfoList: List<PurchaseInfo>?
    )
    fun onFbSuccess(faceBookInfo: FaceBookInfo?)
    fun onFbError(error: String?)
    fun onFbCancel()
}
