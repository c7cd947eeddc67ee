/*
 * Wraps AnalyticsHelper's ThinkingAnalytics instance for event and user-property tracking. The
 * thinkingAnalyticsSDK getter lazily initialises AnalyticsHelper from AdManager2's loaded config.
 * The track methods instead call AnalyticsHelper.getSdk() and silently skip when it returns null.
 * String inputs are parsed as JSON, and malformed input only prints a stack trace. The level
 * methods share one shape: they put the level, offset by 100000, under a single key and track a
 * single event.
 */
package com.example.ad_lib.sdk

import app.strings.StringDecoder

import app.ads.AdManager2

import app.analytics.AnalyticsHelper

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK

import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.bean.ThinkingConfig

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

object StatisticsUtils {
    val thinkingAnalyticsSDK: ThinkingAnalyticsSDK?
        get() {
            // Initialisation is retried on every read while sdkInstance stays null. If the config
            // or its thConfig is null, nothing is initialised and the next read tries again.
            if (AnalyticsHelper.sdkInstance == null) {
                val config: SDKConfig? = AdManager2.loadConfig()
                val thConfig: ThinkingConfig? = config?.thConfig
                thConfig?.let { AnalyticsHelper.init(AdManager2.application, it) }
            }
            // While AnalyticsHelper.enabled is false this returns null, even if an instance
            // already exists.
            return if (AnalyticsHelper.enabled) {
                AnalyticsHelper.sdkInstance
            } else {
                null
            }
        }

    fun getTimeByDate(date: Date): String = AnalyticsHelper.formatTime(date)

    /**
     * Epoch milliseconds are wrapped in a Date, so both overloads use the same AnalyticsHelper
     * format.
     */
    fun getTimeByTimeMillis(timeMillis: Long): String =
        AnalyticsHelper.formatTime(Date(timeMillis))

    fun trackEvent(eventName: String, properties: String) {
        try {
            // Invalid JSON throws here before track is reached, so no event is sent for it.
            val object_properties = JSONObject(properties)
            AnalyticsHelper.getSdk()?.track(eventName, object_properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackEvent(eventName: String) {
        // An empty JSONObject is sent as the property set rather than null.
        AnalyticsHelper.getSdk()?.track(eventName, JSONObject())
    }


    fun trackLevelEnter(level: Int) {
        val jsonObject = JSONObject()
        try {
            // Level 5 is sent as 100005. A level above Int.MAX_VALUE minus 100000 wraps to a
            // negative number.
            jsonObject.put(StringDecoder.decode("", ""), level + 100000)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        AnalyticsHelper.getSdk()?.track(StringDecoder.decode("", ""), jsonObject)
    }

    /**
     * Same shape as trackLevelEnter: only the decoded key and event name can differ, and the same
     * 100000 offset applies.
     */
    fun trackLevelFail(level: Int) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(StringDecoder.decode("", ""), level + 100000)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        AnalyticsHelper.getSdk()?.track(StringDecoder.decode("", ""), jsonObject)
    }

    fun trackLevelProp(level: Int) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(StringDecoder.decode("", ""), level + 100000)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        AnalyticsHelper.getSdk()?.track(StringDecoder.decode("", ""), jsonObject)
    }

    fun trackLevelRetry(level: Int) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(StringDecoder.decode("", ""), level + 100000)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        AnalyticsHelper.getSdk()?.track(StringDecoder.decode("", ""), jsonObject)
    }

    fun trackLevelRevive(level: Int) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(StringDecoder.decode("", ""), level + 100000)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        AnalyticsHelper.getSdk()?.track(StringDecoder.decode("", ""), jsonObject)
    }

    /**
     * Like the other level methods, the event is still tracked if put fails, just without the
     * level field.
     */
    fun trackLevelStart(level: Int) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(StringDecoder.decode("", ""), level + 100000)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        AnalyticsHelper.getSdk()?.track(StringDecoder.decode("", ""), jsonObject)
    }

    fun trackLevelWin(level: Int) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(StringDecoder.decode("", ""), level + 100000)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        AnalyticsHelper.getSdk()?.track(StringDecoder.decode("", ""), jsonObject)
    }

    fun trackUserProperty(properties: String) {
        try {
            val object_properties = JSONObject(properties)
            // user_setOnce records properties only where the user does not already have a value,
            // so repeated calls do not overwrite earlier ones.
            AnalyticsHelper.getSdk()?.user_setOnce(object_properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackUserProperty(object_properties: JSONObject) {
        try {
            // No parsing happens here; the caller's JSONObject is passed to the SDK as is.
            AnalyticsHelper.getSdk()?.user_setOnce(object_properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
