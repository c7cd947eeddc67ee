/*
 * Wraps the TDAnalytics SDK in one object. init configures and starts the SDK from a
 * ThinkingConfig, stores the resulting instance in sdkInstance and sets the enabled flag that most
 * other methods check first. Tracking methods build a JSONObject of properties, print and swallow
 * any JSONException, and send the event through getSdk(). getSdk() runs init again from
 * AdManager2.loadConfig() when no instance is stored yet. AdManager2.initAdjust runs at the end of
 * init whether or not analytics ends up enabled.
 */
package app.analytics

import ads.config.AdConfigFetcher
import app.ads.AdManager2
import app.billing.AdCallback2
import app.strings.StringDecoder

import android.app.Application
import android.text.TextUtils

import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK

import com.example.ad_lib.sdk.bean.ThinkingConfig

import java.util.Date
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

object AnalyticsHelper {
    /**
     * Only init sets this, reading it from TDAnalytics.sInstances under the config's name, so it
     * stays null until init succeeds.
     */
    var sdkInstance: ThinkingAnalyticsSDK? = null
    /**
     * This is false when init got no usable config. Most methods return early on false, and getSdk
     * hides sdkInstance while it is false.
     */
    var enabled: Boolean = false

    /**
     * A null config or a blank app_id or server_url disables analytics but still calls
     * AdManager2.initAdjust. Otherwise enabled is set first, because login and enableLog return
     * early while it is false, and TDAnalytics.init must run before the instance lookup.
     */
    fun init(application: Application, config: ThinkingConfig?) {
        if (config == null || TextUtils.isEmpty(config.app_id) || TextUtils.isEmpty(config.server_url)) {
            enabled = false
            DebugLog.logMessage(StringDecoder.decode("", ""))
            AdManager2.initAdjust()
            return
        }
        enabled = true
        // app_id and server_url are trimmed so stray whitespace in the config does not reach the
        // SDK.
        val tdConfig = TDConfig.getInstance(
            application,
            config.app_id.trim(),
            config.server_url.trim()
        )
        tdConfig.setDefaultTimeZone(TimeZone.getTimeZone(StringDecoder.decode("", "")))
        tdConfig.setMode(TDConfig.ModeEnum.NORMAL)
        TDAnalytics.init(tdConfig)
        // Reads back the SDK instance that TDAnalytics.init registered under this config's name.
        sdkInstance = TDAnalytics.sInstances.get(tdConfig.name)
        DebugLog.logMessage(StringDecoder.decode("", ""))
        onTextStub(StringDecoder.decode("", ""))
        enableLog()
        // Calibrates the SDK clock to the device's current time.
        TDAnalytics.calibrateTime(System.currentTimeMillis())
        login()
        TDAnalytics.enableThirdPartySharing(4)
        AdManager2.initAdjust()
        // The lambda goes to the SDK rather than a fixed object, so getSuperProperties is rebuilt
        // whenever the SDK asks for it.
        TDAnalytics.setDynamicSuperProperties {
            getSuperProperties()
        }
    }

    fun enableAutoTrack() {
        if (!enabled) return
        TDAnalytics.enableAutoTrack(34)
    }

    /**
     * If init has not produced an instance, this reloads the config through AdManager2 and runs
     * init again, and a null thConfig changes nothing. It returns null while enabled is false,
     * even if an instance exists.
     */
    fun getSdk(): ThinkingAnalyticsSDK? {
        if (sdkInstance == null) {
            val config = AdManager2.loadConfig()?.thConfig
            if (config != null) {
                init(AdManager2.application, config)
            }
        }
        return if (!enabled) null else sdkInstance
    }

    /**
     * Holds one entry, the default time zone's short non-daylight display name, read at call time.
     * A JSONException leaves the object empty.
     */
    fun getSuperProperties(): JSONObject {
        val props = JSONObject()
        try {
            props.put(
                StringDecoder.decode("", ""),
                TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return props
    }

    /**
     * Uses the stored ad ID as the SDK account ID. A null or empty ID skips the login call.
     */
    fun login() {
        if (!enabled) return
        val distinctId = AdIdHolder.loadAdId()
        if (!TextUtils.isEmpty(distinctId)) {
            TDAnalytics.login(distinctId)
        }
    }

    /**
     * Only AdErrorCode.SHOW produces an event, and every other code is dropped silently. A null
     * value makes JSONObject.put remove the key, so the event is sent without it.
     */
    fun trackEventValue(errorCode: AdErrorCode, value: Int?) {
        if (!enabled) return
        val props = JSONObject()
        try {
            if (errorCode == AdErrorCode.SHOW) {
                props.put(StringDecoder.decode("", ""), value)
                getSdk()?.track(StringDecoder.decode("", ""), props)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Passes 1, so a SHOW code sends an event carrying the value 1.
     */
    fun trackRewardVideoEvent(errorCode: AdErrorCode) {
        trackEventValue(errorCode, 1)
    }

    /**
     * Goes through trackEvent with 2. That has the same SHOW-only rule as trackEventValue.
     */
    fun trackInterstitialEvent(errorCode: AdErrorCode) {
        trackEvent(errorCode, 2)
    }

    /**
     * Logging is on when AdManager2 is in debug mode or the remote log switch equals 1. Any other
     * switch value turns it off.
     */
    fun enableLog() {
        if (!enabled) return
        val isDebug = AdManager2.debugMode
        val isDebugKey = isDebug || AdConfigFetcher.getLogSwitch() == 1
        TDAnalytics.enableLog(isDebugKey)
    }

    /**
     * Formats through the SDK instance. It returns an empty string when analytics is disabled or
     * no instance exists.
     */
    fun formatTime(date: Date): String {
        val sdk = getSdk()
        return sdk?.getTimeString(date) ?: ""
    }

    /**
     * Mirrors trackEventValue: only SHOW is sent, with code as the single property.
     */
    fun trackEvent(errorCode: AdErrorCode, code: Int?) {
        if (!enabled) return
        val props = JSONObject()
        try {
            if (errorCode == AdErrorCode.SHOW) {
                props.put(StringDecoder.decode("", ""), code)
                getSdk()?.track(StringDecoder.decode("", ""), props)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the SHOW-gated methods, this sends whenever enabled is true. The track call sits
     * outside the try, so it still runs after a failed put.
     */
    fun trackText(text: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(StringDecoder.decode("", ""), text)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(StringDecoder.decode("", ""), props)
    }

    fun trackTriple(first: String, second: String, third: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(StringDecoder.decode("", ""), first)
            props.put(StringDecoder.decode("", ""), second)
            props.put(StringDecoder.decode("", ""), third)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(StringDecoder.decode("", ""), props)
    }

    fun trackCount(count: Int) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(StringDecoder.decode("", ""), count)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(StringDecoder.decode("", ""), props)
    }

    /**
     * Only errorCode is used, and it is handed to the empty onEventNoop. This method does not
     * check enabled.
     */
    fun trackEventFull(
        errorCode: AdErrorCode,
        value: Float?,
        count: Int?,
        label: String?,
        detail: Int?,
        tag: Int
    ) {
        if ((tag and 8) != 0) {
            StringDecoder.decode("", "")
        }
        onEventNoop(errorCode)
    }

    fun trackMessage(message: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(StringDecoder.decode("", ""), message)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(StringDecoder.decode("", ""), props)
    }

    /**
     * Besides the five given fields, adds the entry for productId from AdCallback2.getParamMap,
     * converted to Float, when that key is present. A null mapping puts null, which leaves that
     * property out.
     */
    fun trackDetailed(productId: String, productName: String, productType: Int, price: Double, currency: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(StringDecoder.decode("", ""), productId)
            props.put(StringDecoder.decode("", ""), productName)
            props.put(StringDecoder.decode("", ""), productType)
            props.put(StringDecoder.decode("", ""), price)
            props.put(StringDecoder.decode("", ""), currency)
            val prices = AdCallback2.getParamMap()
            if (prices.containsKey(productId)) {
                val value = prices[productId]
                props.put(StringDecoder.decode("", ""), value?.toFloat())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(StringDecoder.decode("", ""), props)
    }

    fun setUserProfileOnce(nickname: String, avatarUrl: String, firstEvent: String) {
        if (!enabled) return
        val flagStore = CounterStore.getInstance()
        // The profile is only sent once; the flag records that it was sent.
        if (flagStore.contains(StringDecoder.decode("", ""))) return
        val props = JSONObject()
        try {
            props.put(StringDecoder.decode("", ""), nickname)
            props.put(StringDecoder.decode("", ""), avatarUrl)
            if (!TextUtils.isEmpty(firstEvent)) {
                props.put(StringDecoder.decode("", ""), firstEvent)
            }
            props.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            // The flag is written before user_setOnce runs, and only when every put above
            // succeeded, since a JSONException jumps past this line.
            flagStore.putBoolean(true, StringDecoder.decode("", ""))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Runs even after a failed put, sending whatever properties were added before it.
        getSdk()?.user_setOnce(props)
    }

    fun trackCode(code: Int) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(StringDecoder.decode("", ""), code)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(StringDecoder.decode("", ""), props)
    }

    /**
     * Sends code and message together as one event.
     */
    fun trackCodeMessage(code: Int, message: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(StringDecoder.decode("", ""), code)
            props.put(StringDecoder.decode("", ""), message)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(StringDecoder.decode("", ""), props)
    }

    // Intentionally empty.
    fun trackBannerEvent(errorCode: AdErrorCode) {
    }

    // Intentionally empty.
    fun trackImpression(first: String, second: String) {
    }

    // Intentionally empty.
    fun onEventNoop(errorCode: AdErrorCode) {
    }

    // Intentionally empty.
    fun trackGenericEvent(errorCode: AdErrorCode) {
    }

    // Intentionally empty.
    fun onTextStub(text: String) {
    }
}
