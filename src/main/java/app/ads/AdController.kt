/*
 * Chooses and shows interstitial and reward-video ads and removes the banner, keeping shared state
 * in a singleton. init must run first. It refills adConfigs, which maps an ad name to an
 * AdConfigBean whose business field points to a provider, and it fills sdkInstances with a
 * provider resolved for each business. Each show method walks the ids from AdConfigFetcher twice:
 * first it asks AdManager which named ad is ready, then it falls back to a cached provider that
 * reports isLoaded. When both passes fail, it reports through AdManager2's callback, analytics and
 * the loading dialog. Every show path ends in verifyAdSdk, which can throw after the result has
 * already been reported.
 */
package app.ads

import ads.config.AdConfigFetcher
import android.app.Activity
import app.ad.splash.AdProvider
import app.ad.splash.AdProviderResolver
import app.ad.splash.SplashAdLoader
import ads.BannerAd
import app.analytics.AdErrorCode
import app.analytics.AnalyticsHelper
import app.analytics.DebugLog
import app.strings.StringDecoder
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.bean.AdConfigBean
import com.example.ad_lib.sdk.bean.BusinessBean
import com.example.ad_lib.sdk.bean.SDKConfig

/**
 * As a Kotlin object it has one instance, so every caller shares these maps and flags; nothing
 * here synchronizes access to the plain LinkedHashMaps.
 */
object AdController {

    /**
     * 广告配置映射：key=名称，value=配置对象
     */
    @JvmField
    val adConfigs = LinkedHashMap<String, AdConfigBean>()

    /**
     * SDK 实例缓存：key=业务名，value=SDK 实例
     */
    @JvmField
    val sdkInstances = LinkedHashMap<String, AdProvider>()

    /**
     * 外部获取 SDK 实例缓存的方法
     */
    @JvmStatic
    fun getSdkInstances(): LinkedHashMap<String, AdProvider> = sdkInstances


    /**
     * 初始化广告控制器：登记广告配置，并为各业务初始化 SDK 实例
     *
     * @param activity 当前 Activity
     */
    @JvmStatic
    fun init(
        activity: Activity,
        config: SDKConfig,
        providerResolver: AdProviderResolver
    ) {
        // Clearing first means a repeated init starts from an empty config map. sdkInstances is
        // never cleared, so on a repeated init it keeps providers from earlier runs and only
        // replaces entries whose business name repeats.
        adConfigs.clear()
        // Each put uses a decoded name as the key; if two names decode to the same value, the
        // later put replaces the earlier one.
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            ""
        )

        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            ""
        )

        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            ""
        )

        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            ""
        )

        // map is used only to log each entry's business and type in insertion order; the list it
        // builds is never read.
        adConfigs.map { (_, v) ->
            val keyToUse: String? = v.business
            DebugLog.logMessage(
                StringDecoder.decode(
                    "",
                    ""
                ) + keyToUse + StringDecoder.decode("", ""
                ) + v.type + "]"
            )
        }
        // Only the first business gets a key, which is config.isAppKey with whitespace trimmed;
        // the other two get an empty string.
        val initBusinesses = arrayListOf(
            BusinessBean(
                StringDecoder.decode("", ""),
                config.isAppKey.trim()
            ),
            BusinessBean(
                StringDecoder.decode("", ""), ""
            ),
            BusinessBean(StringDecoder.decode("", ""), "")
        )
        for (bus in initBusinesses) {
            // 通过参数 providerResolver 获取 AdProvider 实例
            val provider = providerResolver.resolveProvider(bus.name)
            // A null from the resolver skips both the showAd call and the caching, so that
            // business gets no entry and the fallback pass in the show methods can never pick it.
            provider?.showAd(activity, bus.appKey)
            provider?.let { sdkInstances[bus.name] = it }
        }
    }

    @JvmStatic
    fun getShowCount(): Int {
        // Returns the same field that is exposed directly below, so Java callers can use either
        // one.
        return showCount
    }

    @JvmField
    var showCount: Int = 0


    /**
     * 显示插屏广告业务
     * 先查找已就绪的广告，再查找已加载的 SDK 实例；都没有则回调失败
     */
    @JvmStatic
    fun showInterstitial() {
        // A null list and an empty list both take the early failure branch.
        val adIds = AdConfigFetcher.getInterstitialIds()

        if (adIds.isNullOrEmpty()) {
            val errorMsg = StringDecoder.decode(
                "",
                ""
            )
            DebugLog.logMessage(errorMsg)

            // 回调通知：插屏广告显示失败
            val callBack = AdManager2.callBack

            callBack?.run {
                onInterstitialShowFail(errorMsg)
            }

            AnalyticsHelper.trackInterstitialEvent(AdErrorCode.SHOW_FAILED)
            AdManager2.hideLoadingDialog()

            // Verification still runs on this early return, after the failure callback has fired,
            // so an exception from it reaches the caller of showInterstitial.
            verifyAdSdk()
            return
        }

        var hasInterstitial = false
        for (adLibId in adIds) {
            val adName = ProviderIds.nameOf(adLibId)
            // A name equal to this decoded value is skipped only in this first pass; the fallback
            // pass below does not check it and may still show it.
            if (StringDecoder.decode("", "") == adName) {
                DebugLog.logMessage(
                    StringDecoder.decode(
                        "",
                        ""
                    ) + adName + StringDecoder.decode(
                        "",
                        ""
                    )
                )
                continue
            }

            // 检查广告缓存，未加载则跳过
            val loaded = AdManager.isReady(adName)
            if (!loaded) {
                DebugLog.logMessage(
                    StringDecoder.decode(
                        "",
                        ""
                    ) + adName + StringDecoder.decode(
                        "",
                        ""
                    )
                )
                continue
            }

            // 广告已加载，标记为成功并跳出循环
            DebugLog.logMessage(
                StringDecoder.decode(
                    "",
                    ""
                ) + adName + StringDecoder.decode(
                    "",
                    ""
                )
            )
            // The first ready name wins and the loop breaks, so each call dispatches at most one
            // ad. For ids [a, b] where only b is ready, b is dispatched and the fallback pass is
            // skipped.
            AdManager.dispatchEvent(
                adName,
                StringDecoder.decode("", "")
            )
            hasInterstitial = true
            break
        }

        // 使用缓存的 SDK 实例执行广告 showAd
        if (!hasInterstitial) {
            // This pass runs only when nothing was ready. It goes through the same ids in the same
            // order, but it checks the cached provider of each ad's business instead of
            // AdManager's readiness.
            for (adLibId in adIds) {
                val adName = ProviderIds.nameOf(adLibId)
                // 通过配置找到业务名，业务名没有对应的 SDK 实例则跳过
                val bean = adConfigs[adName]
                // If the name has no config, bean is null and the lookup key is null, which
                // matches only if a null business name was cached.
                if (!sdkInstances.containsKey(bean?.business)) continue
                val provider = sdkInstances[bean?.business]
                // The provider must report isLoaded as exactly true; a null provider or false
                // moves on to the next id.
                if (provider?.isLoaded() != true) continue

                DebugLog.logMessage(
                    StringDecoder.decode(
                        "",
                        ""
                    ) + adName + StringDecoder.decode(
                        "",
                        ""
                    )
                )
                // 使用缓存的 SDK 实例执行广告 showAd

                AdManager.showAd(
                    adName,
                    StringDecoder.decode("", "")
                )

                hasInterstitial = true
                break
            }
        }


        // Failure is reported only when neither pass found an ad; success paths report nothing
        // here and leave it to AdManager.
        if (!hasInterstitial) {
            val errorMsg = StringDecoder.decode(
                "",
                ""
            )
            DebugLog.logMessage(errorMsg)

            // 回调通知：插屏广告显示失败
            val callBack = AdManager2.callBack

            callBack?.run {
                onInterstitialShowFail(errorMsg)
            }
            AnalyticsHelper.trackInterstitialEvent(AdErrorCode.SHOW_FAILED)
            AdManager2.hideLoadingDialog()

        }

        // Verification runs after success or failure, so a throw here comes after the ad was
        // dispatched or the failure callback fired.
        verifyAdSdk()
    }


    /**
     * Volatile makes a write from one thread visible to reads on others. No code in this object
     * sets it to true.
     */
    @Volatile
    @JvmField
    var bannerShowing = false

    @JvmStatic
    fun isBannerShowing(): Boolean = bannerShowing

    /**
     * 移除 Banner 广告
     */
    @JvmStatic
    fun removeBanner() {
        // The flag is cleared before the lookup, so it reads false even when there is no banner
        // loader to destroy.
        bannerShowing = false
        val loadedAds = AdManager.loadedAds
        if (loadedAds.containsKey(StringDecoder.decode("", ""))) {
            // The stored entry must be a SplashAdLoader or null, because the as cast throws on any
            // other type.
            val bannerLoader = loadedAds[StringDecoder.decode("", "")] as SplashAdLoader?
            val provider = bannerLoader?.adLoader

            // Destroying, analytics and the onBannerRemoved callback happen only when the wrapped
            // loader is a BannerAd; any other loader is left untouched.
            if (provider is BannerAd) {
                provider.destroy()
                AnalyticsHelper.trackBannerEvent(AdErrorCode.REMOVED)
                AdManager2.callBack?.onBannerRemoved()
            }
        }
    }

    /**
     * 显示激励视频广告业务
     * 先查找已就绪的广告，再查找已加载的 SDK 实例；都没有则回调失败
     */
    @JvmStatic
    fun showRewardVideo() {
        // 1. 获取配置：若配置为空则回调失败
        val rewardIds = AdConfigFetcher.getRewardVideoIds()
        // Same early-failure path as showInterstitial, using the reward-video callback and
        // analytics event.
        if (rewardIds.isNullOrEmpty()) {
            val errorMsg =
                StringDecoder.decode("", "")
            DebugLog.logMessage(errorMsg)
            val callBack = AdManager2.callBack
            callBack?.onRewardVideoShowFail(errorMsg)
            AnalyticsHelper.trackRewardVideoEvent(AdErrorCode.SHOW_FAILED)
            AdManager2.hideLoadingDialog()
            verifyAdSdk()
            return
        }
        // 2. 查找第一个已就绪的广告
        var hasReward = false // 是否找到可用广告标记
        // First pass, same rules as the interstitial loop: skip the decoded name, skip names that
        // are not ready, and dispatch the first ready one.
        for (rewardId in rewardIds) {
            val rewardName = ProviderIds.nameOf(rewardId)
            if (StringDecoder.decode("", "") == rewardName) {
                DebugLog.logMessage(
                    StringDecoder.decode(
                        "",
                        ""
                    ) + rewardName + StringDecoder.decode(
                        "",
                        ""
                    )
                )
                continue
            }

            val loaded = AdManager.isReady(rewardName)
            if (!loaded) {
                DebugLog.logMessage(
                    StringDecoder.decode(
                        "",
                        ""
                    ) + rewardName + StringDecoder.decode(
                        "",
                        ""
                    )
                )
                continue
            }
            DebugLog.logMessage(
                StringDecoder.decode(
                    "",
                    ""
                ) + rewardName + StringDecoder.decode("", "")
            )
            AdManager.dispatchEvent(
                rewardName,
                StringDecoder.decode(
                    "",
                    ""
                )
            )
            // 标记成功并退出循环
            hasReward = true
            break

        }

        // 3. 使用缓存的 SDK 实例执行广告 showAd
        if (!hasReward) {
            // The fallback pass resolves the provider through adConfigs business names exactly as
            // the interstitial fallback does.
            for (rewardId in rewardIds) {
                val rewardName = ProviderIds.nameOf(rewardId)
                // 通过配置找到业务名，业务名没有对应的 SDK 实例则跳过
                val bean = adConfigs[rewardName]
                if (!sdkInstances.containsKey(bean?.business)) continue
                val provider = sdkInstances[bean?.business]
                if (provider?.isLoaded() != true) continue

                DebugLog.logMessage(
                    StringDecoder.decode(
                        "",
                        ""
                    ) + rewardName + StringDecoder.decode("", "")
                )
                // 使用缓存的 SDK 实例执行广告 showAd
                AdManager.showAd(
                    rewardName, StringDecoder.decode(
                        "", ""
                    )
                )

                // 标记成功并退出循环
                hasReward = true
                break

            }
        }

        // 4. 没有可展示的广告：回调失败
        if (!hasReward) {
            // Reached only when both passes found nothing.
            val errorMsg = StringDecoder.decode(
                "", ""
            )

            DebugLog.logMessage(errorMsg)

            val callBack = AdManager2.callBack
            callBack?.run { onRewardVideoShowFail(errorMsg) }

            AnalyticsHelper.trackRewardVideoEvent(AdErrorCode.SHOW_FAILED)
            AdManager2.hideLoadingDialog()
        }

        // As in showInterstitial, verification can throw after the reward result has been
        // reported.
        verifyAdSdk()
    }

    /**
     * 用 FoolTools.isCute 校验列表中的各项，列表为 null 时不校验
     *
     * @throws IllegalArgumentException 列表中没有任何一项通过校验
     */
    @JvmStatic
    fun verifyAdSdk() {
        // A null list skips verification. An empty list is not null, so it reaches the throw below
        // because no item can pass.
        val foolList = AdManager2.foolList ?: return
        var isInstalled = false
        // 任一项通过校验即可
        for (packageName in foolList) {
            // The !! throws a NullPointerException on a null item before any later item is tried;
            // the first item that passes stops the loop.
            if (FoolTools.isCute(
                    AdManager2.application,
                    packageName!!.trim()
                )
            ) {
                isInstalled = true
                break
            }
        }
        // The exception carries a decoded message and propagates to the show method that called
        // this one.
        if (!isInstalled) {
            throw IllegalArgumentException(StringDecoder.decode("", ""))
        }
        DebugLog.logMessage(StringDecoder.decode("", ""))
    }
}
