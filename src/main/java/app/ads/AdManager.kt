/*
 * Keeps a registry of SplashAdLoader instances keyed by config id and routes load, show, placement
 * and readiness requests either to SplashManager (for one decoded config id) or to the matching
 * registry entry. loadAds checks a fixed set of decoded config ids and creates a loader, without
 * auto-show, for each one that has a config in AdController.adConfigs, has no loader yet, and
 * whose provider instance reports isLoaded. The object's initializer starts a timer on
 * MainThread.handler that runs loadAds every 45000 ms and re-arms itself. handleEvent sends ad
 * events to an AnalyticsHelper tracking method chosen by config id.
 */
package app.ads

import app.ad.splash.SplashAdLoader
import app.analytics.AdErrorCode
import app.analytics.DebugLog
import app.analytics.AnalyticsHelper
import app.analytics.MainThread
import com.example.ad_lib.ad.SplashManager
import app.strings.StringDecoder

object AdManager {

    // Container for loaded ads, keyed by configId.
    val loadedAds = LinkedHashMap<String, SplashAdLoader>()

    /**
     * Each block runs its checks in order and skips the key unless the config is registered,
     * loadedAds has no entry for it, and the provider looked up by config.business is loaded; a
     * key that already has a loader is never reloaded by this method.
     */
    fun loadAds() {
        if (AdController.adConfigs.containsKey(StringDecoder.decode("", ""))) {
            if (!loadedAds.containsKey(StringDecoder.decode("", ""))) {
                val config = AdController.adConfigs[StringDecoder.decode("", "")]
                val provider = AdController.sdkInstances[config?.business]
                // provider is null when config is null or its business has no entry in
                // sdkInstances, and the == true comparison treats that as not loaded.
                if ((provider?.isLoaded() == true)) {
                    createAd(false, StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                }
            }
        }
        if (AdController.adConfigs.containsKey(StringDecoder.decode("", ""))) {
            if (!loadedAds.containsKey(StringDecoder.decode("", ""))) {
                val config = AdController.adConfigs[StringDecoder.decode("", "")]
                val provider = AdController.sdkInstances[config?.business]
                if ((provider?.isLoaded() == true)) {
                    createAd(false, StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                }
            }
        }
        if (AdController.adConfigs.containsKey(StringDecoder.decode("", ""))) {
            if (!loadedAds.containsKey(StringDecoder.decode("", ""))) {
                val config = AdController.adConfigs[StringDecoder.decode("", "")]
                val provider = AdController.sdkInstances[config?.business]
                if ((provider?.isLoaded() == true)) {
                    createAd(false, StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                }
            }
        }
        if (AdController.adConfigs.containsKey(StringDecoder.decode("", ""))) {
            if (!loadedAds.containsKey(StringDecoder.decode("", ""))) {
                val config = AdController.adConfigs[StringDecoder.decode("", "")]
                val provider = AdController.sdkInstances[config?.business]
                if ((provider?.isLoaded() == true)) {
                    createAd(false, StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                }
            }
        }
        if (AdController.adConfigs.containsKey(StringDecoder.decode("", ""))) {
            if (!loadedAds.containsKey(StringDecoder.decode("", ""))) {
                val config = AdController.adConfigs[StringDecoder.decode("", "")]
                val provider = AdController.sdkInstances[config?.business]
                if ((provider?.isLoaded() == true)) {
                    createAd(false, StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                }
            }
        }
    }

    fun scheduleRefresh() {
        // Each tick posts the next one, so a single call starts an endless chain; every further
        // call starts another chain running alongside it.
        MainThread.handler.postDelayed({ onRefreshTick() }, 45000L)
    }

    // Fires every 45 seconds: kick a reload cycle then re-arm.
    fun onRefreshTick() {
        DebugLog.logMessage(StringDecoder.decode("", ""))
        // Reloading happens before re-arming, so if loadAds throws, no further tick is posted.
        loadAds()
        scheduleRefresh()
    }

    // Fan out a positioning change to the matching loader.  The splash config
    // is handled by SplashManager instead.
    fun dispatchEvent(configId: String, placementCode: String) {
        // Ids other than the splash key are updated only if a loader already exists; an unknown id
        // does nothing because of the safe call.
        if (configId == StringDecoder.decode("", "")) {
            SplashManager.setPositionAndLoad(placementCode)
        } else {
            loadedAds[configId]?.updatePlacement(placementCode)
        }
    }

    // Report whether a given slot-bound ad is currently ready to be displayed.
    // The splash config reports the splash ad state.
    fun isReady(configId: String): Boolean = if (configId == StringDecoder.decode("", "")) SplashManager.isSplashAdReady()
        else loadedAds[configId]?.isAdReady() ?: false

    /**
     * Builds an AdCallback for configId, starts loading, then stores the loader, replacing any
     * loader already held under that id. When no config exists, it only logs and registers
     * nothing.
     */
    fun createAd(autoShow: Boolean, configId: String, placementCode: String) {
        val sink = AdCallback(configId)
        val adConfigBean = AdController.adConfigs[configId]
        if (adConfigBean != null) {
            val newLoader = SplashAdLoader(configId, placementCode, adConfigBean)
            newLoader.loadAd(sink, autoShow)
            // The loader is stored only after loadAd returns, so a loader whose loadAd call throws
            // is never registered.
            loadedAds[configId] = newLoader
        } else {
            DebugLog.logMessage(StringDecoder.decode("", ""))
        }
    }

    /**
     * Three outcomes: splash id goes to SplashManager, an existing loader only gets its placement
     * updated without a new load, and any other id gets a new loader.
     */
    fun showAd(configId: String, placementCode: String) {
        if (configId == StringDecoder.decode("", "")) {
            // Splash ads are positioned via SplashManager instead of being
            // owned by the generic loader registry.
            SplashManager.setPositionAndLoad(placementCode)
        } else if (loadedAds.containsKey(configId)) {
            loadedAds[configId]?.updatePlacement(placementCode)
        } else {
            // Passes autoShow = true, while loadAds passes false.
            createAd(true, configId, placementCode)
        }
    }

    // Forward an ad event to the analytics helper; eCPM, adType and idSource
    // are not used.
    @JvmStatic
    @JvmOverloads
    fun handleEventWithDefaults(
        configId: String?,
        placementCode: String,
        event: AdErrorCode,
        eCPM: Float? = null,
        adType: Int? = null,
        idSource: String? = StringDecoder.decode("", "")
    ) { handleEvent(configId, placementCode, event) }

    /**
     * Branches are compared in order and the first match wins. A null or unmatched configId falls
     * to else, so nothing is tracked. Two branches turn placementCode into a numeric id from 0 to
     * 6 through ProviderIds.idOf.
     */
    @JvmStatic
    fun handleEvent(configId: String?, placementCode: String, event: AdErrorCode) {
        when (configId) {
            StringDecoder.decode("", "") -> {
                AnalyticsHelper.trackEventValue(event, ProviderIds.idOf(placementCode))
            }
            StringDecoder.decode("", "") -> {
                AnalyticsHelper.trackRewardVideoEvent(event)
            }
            StringDecoder.decode("", "") -> {
                AnalyticsHelper.trackEvent(event, ProviderIds.idOf(placementCode))
            }
            StringDecoder.decode("", "") -> {
                AnalyticsHelper.trackInterstitialEvent(event)
            }
            StringDecoder.decode("", "") -> {
                AnalyticsHelper.trackGenericEvent(event)
            }
            else -> Unit
        }
    }

    /**
     * The timer starts the first time any member of AdManager is accessed, because that access
     * runs this initializer.
     */
    init { scheduleRefresh() }
}
