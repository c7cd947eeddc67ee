/*
 * Relays one placement's ad lifecycle events from the AdListener interface to reporting and to the
 * app-facing callback. Most events are reported through AdManager.handleEventWithDefaults or
 * AdManager.handleEvent, with an AdErrorCode that tags the stage. Show, show-failure and close
 * events are then routed by their ad-type string to the matching method on the shared static
 * AdManager2.callBack, which may be null and is checked each time. Most routed branches also call
 * AdManager2.hideLoadingDialog.
 */
package app.ads;

import app.ad.splash.AdListener;
import app.ad.splash.AdSlot;
import app.analytics.AdErrorCode;
import app.strings.StringDecoder;

import com.example.ad_lib.sdk.WCommercialSDKCallBack;

public final class AdCallback implements AdListener {
    /**
     * Placement this listener was created for; it is the second argument of every report here, and
     * through ProviderIds.idOf it also identifies the ad in the app callbacks.
     */
    public final String placementId;

    public AdCallback(String str) {
        this.placementId = str;
    }

    @Override
    public final void onRequest() {
        AdManager.handleEventWithDefaults(this.placementId, this.placementId, AdErrorCode.REQUEST);
    }

    @Override
    public final void onShowRequest(String str) {
        AdManager.handleEventWithDefaults(str, this.placementId, AdErrorCode.SHOW_REQUEST);
    }

    @Override
    public final void onShow(String str) {
        WCommercialSDKCallBack wCommercialSDKCallBack;
        if (str == null) {
            return;
        }
        // Dispatch on the ad type; the hash is checked first, then the exact string
        switch (str.hashCode()) {
            case -2130463047:
                if (!str.equals(StringDecoder.decode("", ""))) {
                    break;
                }
                // The app callback is told before the SHOW report; reading callBack into a local
                // keeps the null check and the call on the same reference.
                wCommercialSDKCallBack = AdManager2.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onInterstitialShow(ProviderIds.idOf(this.placementId));
                }
                AdManager.handleEventWithDefaults(str, this.placementId, AdErrorCode.SHOW);
                AdManager2.hideLoadingDialog();
                break;
            // This case and the one with the same body below have no app callback here; they are
            // only reported, then the dialog is hidden.
            case -1999289321:
                if (!str.equals(StringDecoder.decode("", ""))) {
                    break;
                }
                AdManager.handleEventWithDefaults(str, this.placementId, AdErrorCode.SHOW);
                AdManager2.hideLoadingDialog();
                break;
            case -1880997073:
                if (!str.equals(StringDecoder.decode("", ""))) {
                    break;
                }
                wCommercialSDKCallBack = AdManager2.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onRewardVideoShow(ProviderIds.idOf(this.placementId));
                }
                AdManager.handleEventWithDefaults(str, this.placementId, AdErrorCode.SHOW);
                AdManager2.hideLoadingDialog();
                break;
            case -1842536857:
                if (!str.equals(StringDecoder.decode("", ""))) {
                    break;
                }
                AdManager.handleEventWithDefaults(str, this.placementId, AdErrorCode.SHOW);
                AdManager2.hideLoadingDialog();
                break;
            // Unlike the other cases, this one reports no SHOW event, and onBannerShow takes no
            // placement id.
            case 1951953708:
                if (!str.equals(StringDecoder.decode("", ""))) {
                    break;
                }
                wCommercialSDKCallBack = AdManager2.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onBannerShow();
                }
                AdManager2.hideLoadingDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onLoaded(AdSlot adSlot, Float f) {
        // The slot is ignored, and only the Float value f, which may be null, is passed as the
        // extra argument of the LOADED report.
        AdManager.handleEventWithDefaults(this.placementId, this.placementId, AdErrorCode.LOADED, f);
    }

    @Override
    public final void onLoadFailed(Integer errorCode, String message, Float eCPM) {
        // Uses handleEvent rather than handleEventWithDefaults and passes none of errorCode,
        // message or eCPM. A failed load is recorded as LOAD_FAILED and then LOAD_FINISHED, in
        // that order.
        AdManager.handleEvent(this.placementId, this.placementId, AdErrorCode.LOAD_FAILED);
        AdManager.handleEvent(this.placementId, this.placementId, AdErrorCode.LOAD_FINISHED);
    }

    @Override
    public final void onShowFailed(Integer errorCode, String message, String placementType) {
        // Reported before the null check, so a failure is recorded even without a type; null fills
        // the slot that onLoaded uses for its Float, and errorCode and message follow it.
        AdManager.handleEventWithDefaults(placementType, this.placementId, AdErrorCode.SHOW_FAILED, null, errorCode, message);
        if (placementType == null) {
            return;
        }
        int hashCode = placementType.hashCode();
        if (hashCode == -2130463047) {
            if (placementType.equals(StringDecoder.decode("", ""))) {
                WCommercialSDKCallBack wCommercialSDKCallBack = AdManager2.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onInterstitialShowFail(message, ProviderIds.idOf(this.placementId));
                }
                AdManager2.hideLoadingDialog();
                return;
            }
            return;
        }
        if (hashCode != -1999289321) {
            if (hashCode != -1880997073) {
                // The banner failure path gets only the message and does not hide the loading
                // dialog.
                if (hashCode != 1951953708 || !placementType.equals(StringDecoder.decode("", ""))) {
                    return;
                }
                WCommercialSDKCallBack bannerCallBack = AdManager2.callBack;
                if (bannerCallBack != null) {
                    bannerCallBack.onBannerShowFail(message);
                }
                return;
            }
            if (placementType.equals(StringDecoder.decode("", ""))) {
                WCommercialSDKCallBack wCommercialSDKCallBack = AdManager2.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onRewardVideoShowFail(message, ProviderIds.idOf(this.placementId));
                }
                AdManager2.hideLoadingDialog();
                return;
            }
            return;
        }
        // Reached only for the remaining hash; this type has no app callback, so the only effect
        // is hiding the dialog.
        if (placementType.equals(StringDecoder.decode("", ""))) {
            AdManager2.hideLoadingDialog();
        }
    }

    @Override
    public final void onClose(boolean reward, String placementType) {
        // Reported before the null check, so a close with a null type is still recorded; the
        // reward flag is not part of the report.
        AdManager.handleEventWithDefaults(placementType, this.placementId, AdErrorCode.CLOSE);
        if (placementType == null) {
            return;
        }
        switch (placementType.hashCode()) {
            case -2130463047: {
                if (!placementType.equals(StringDecoder.decode("", ""))) {
                    return;
                }
                WCommercialSDKCallBack wCommercialSDKCallBack = AdManager2.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onInterstitialClose(ProviderIds.idOf(this.placementId));
                }
                AdManager2.hideLoadingDialog();
                return;
            }
            case -1999289321:
                placementType.equals(StringDecoder.decode("", ""));
                return;
            case -1880997073: {
                if (!placementType.equals(StringDecoder.decode("", ""))) {
                    return;
                }
                // Exactly one of onRewardVideoFinish (reward true) or onRewardVideoClose (reward
                // false) is called, and the dialog is hidden either way.
                if (reward) {
                    WCommercialSDKCallBack wCommercialSDKCallBack = AdManager2.callBack;
                    if (wCommercialSDKCallBack != null) {
                        wCommercialSDKCallBack.onRewardVideoFinish(ProviderIds.idOf(this.placementId));
                    }
                } else {
                    WCommercialSDKCallBack wCommercialSDKCallBack = AdManager2.callBack;
                    if (wCommercialSDKCallBack != null) {
                        wCommercialSDKCallBack.onRewardVideoClose(ProviderIds.idOf(this.placementId));
                    }
                }
                AdManager2.hideLoadingDialog();
                return;
            }
            case -1842536857:
                placementType.equals(StringDecoder.decode("", ""));
                return;
            case 1951953708:
                placementType.equals(StringDecoder.decode("", ""));
                return;
            default:
                return;
        }
    }

    @Override
    public final void onClick(String placementType) {
        // A click is only reported; no app callback or dialog change follows.
        AdManager.handleEventWithDefaults(placementType, this.placementId, AdErrorCode.CLICK);
    }
}
