package app.ads;

import app.ad.splash.AdListener;
import app.ad.splash.AdSlot;
import app.analytics.AdErrorCode;
import app.util.StringDecoder;

import android.app.Application;

import com.example.ad_lib.sdk.WCommercialSDKCallBack;

public final class AdCallback implements AdListener {
    public final String placementId;

    public AdCallback(String str) {
        this.placementId = str;
    }

    @Override
    public final void onRequest() {
        AdEventReporter.handleEventWithDefaults(this.placementId, this.placementId, AdErrorCode.REQUEST, null, null, null, 56);
    }

    @Override
    public final void onShowRequest(String str) {
        AdEventReporter.handleEventWithDefaults(str, this.placementId, AdErrorCode.SHOW_REQUEST, null, null, null, 56);
    }

    @Override
    public final void onShow(String str) {
        Application application;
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
                application = AdManager.application;
                wCommercialSDKCallBack = AdManager.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onInterstitialShow(ProviderIds.forPlacement(this.placementId));
                }
                AdEventReporter.handleEventWithDefaults(str, this.placementId, AdErrorCode.SHOW, null, null, null, 56);
                AdManager.onAdStateChanged();
                break;
            case -1999289321:
                if (!str.equals(StringDecoder.decode("", ""))) {
                    break;
                }
                AdEventReporter.handleEventWithDefaults(str, this.placementId, AdErrorCode.SHOW, null, null, null, 56);
                application = AdManager.application;
                AdManager.onAdStateChanged();
                break;
            case -1880997073:
                if (!str.equals(StringDecoder.decode("", ""))) {
                    break;
                }
                application = AdManager.application;
                wCommercialSDKCallBack = AdManager.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onRewardVideoShow(ProviderIds.forPlacement(this.placementId));
                }
                AdEventReporter.handleEventWithDefaults(str, this.placementId, AdErrorCode.SHOW, null, null, null, 56);
                AdManager.onAdStateChanged();
                break;
            case -1842536857:
                if (!str.equals(StringDecoder.decode("", ""))) {
                    break;
                }
                AdEventReporter.handleEventWithDefaults(str, this.placementId, AdErrorCode.SHOW, null, null, null, 56);
                application = AdManager.application;
                AdManager.onAdStateChanged();
                break;
            case 1951953708:
                if (!str.equals(StringDecoder.decode("", ""))) {
                    break;
                }
                application = AdManager.application;
                wCommercialSDKCallBack = AdManager.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onBannerShow();
                }
                AdManager.onAdStateChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onLoaded(AdSlot adSlot, Float f) {
        AdEventReporter.handleEventWithDefaults(this.placementId, this.placementId, AdErrorCode.LOADED, f, null, null, 48);
    }

    @Override
    public final void onLoadFailed(Integer errorCode, String message, Float eCPM) {
        AdEventReporter.handleEvent(this.placementId, this.placementId, AdErrorCode.LOAD_FAILED);
        AdEventReporter.handleEvent(this.placementId, this.placementId, AdErrorCode.LOAD_FINISHED);
    }

    @Override
    public final void onShowFailed(Integer errorCode, String message, String placementType) {
        AdEventReporter.handleEventWithDefaults(placementType, this.placementId, AdErrorCode.SHOW_FAILED, null, errorCode, message, 8);
        if (placementType == null) {
            return;
        }
        int hashCode = placementType.hashCode();
        if (hashCode == -2130463047) {
            if (placementType.equals(StringDecoder.decode("", ""))) {
                Application application = AdManager.application;
                WCommercialSDKCallBack wCommercialSDKCallBack = AdManager.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onInterstitialShowFail(message, ProviderIds.forPlacement(this.placementId));
                }
                AdManager.onAdStateChanged();
                return;
            }
            return;
        }
        if (hashCode != -1999289321) {
            if (hashCode != -1880997073) {
                if (hashCode != 1951953708 || !placementType.equals(StringDecoder.decode("", ""))) {
                    return;
                }
                WCommercialSDKCallBack bannerCallBack = AdManager.callBack;
                if (bannerCallBack != null) {
                    bannerCallBack.onBannerShowFail(message);
                }
                return;
            }
            if (placementType.equals(StringDecoder.decode("", ""))) {
                Application application = AdManager.application;
                WCommercialSDKCallBack wCommercialSDKCallBack2 = AdManager.callBack;
                if (wCommercialSDKCallBack2 != null) {
                    wCommercialSDKCallBack2.onRewardVideoShowFail(message, ProviderIds.forPlacement(this.placementId));
                }
                AdManager.onAdStateChanged();
                return;
            }
            return;
        }
        if (placementType.equals(StringDecoder.decode("", ""))) {
            Application application = AdManager.application;
            AdManager.onAdStateChanged();
        }
    }

    @Override
    public final void onClose(boolean reward, String placementType) {
        AdEventReporter.handleEventWithDefaults(placementType, this.placementId, AdErrorCode.CLOSE, null, null, null, 56);
        if (placementType == null) {
            return;
        }
        switch (placementType.hashCode()) {
            case -2130463047: {
                if (!placementType.equals(StringDecoder.decode("", ""))) {
                    return;
                }
                Application application = AdManager.application;
                WCommercialSDKCallBack wCommercialSDKCallBack = AdManager.callBack;
                if (wCommercialSDKCallBack != null) {
                    wCommercialSDKCallBack.onInterstitialClose(ProviderIds.forPlacement(this.placementId));
                }
                AdManager.onAdStateChanged();
                return;
            }
            case -1999289321:
                placementType.equals(StringDecoder.decode("", ""));
                return;
            case -1880997073: {
                if (!placementType.equals(StringDecoder.decode("", ""))) {
                    return;
                }
                if (reward) {
                    WCommercialSDKCallBack wCommercialSDKCallBack2 = AdManager.callBack;
                    if (wCommercialSDKCallBack2 != null) {
                        wCommercialSDKCallBack2.onRewardVideoFinish(ProviderIds.forPlacement(this.placementId));
                    }
                } else {
                    WCommercialSDKCallBack wCommercialSDKCallBack3 = AdManager.callBack;
                    if (wCommercialSDKCallBack3 != null) {
                        wCommercialSDKCallBack3.onRewardVideoClose(ProviderIds.forPlacement(this.placementId));
                    }
                }
                Application application = AdManager.application;
                AdManager.onAdStateChanged();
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
        AdEventReporter.handleEventWithDefaults(placementType, this.placementId, AdErrorCode.CLICK, null, null, null, 56);
    }
}
