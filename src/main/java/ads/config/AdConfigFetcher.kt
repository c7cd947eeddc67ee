/*
 * Fetches ad configuration over HTTP, keeps it in a singleton, and fills ID and weight lists from
 * it. fetchConfig is guarded by an in-flight flag and a 30-minute window. It sends a GET with
 * version and app-name parameters on a short-timeout client. On a 200 response it keeps one
 * sub-object as configJson and passes it through each parse method, and each parse method replaces
 * its field only when its own step succeeds. On network failure the bundled asset config goes to
 * the callback and a retry is scheduled with a growing delay; the interstitial and reward-video
 * getters fall back to that asset text when nothing has been parsed.
 */
package ads.config

import app.strings.StringDecoder
import app.ads.AdManager2
import app.analytics.AnalyticsHelper
import app.analytics.DebugLog
import app.analytics.JsonParser
import app.analytics.MainThread
import com.example.ad_lib.ad.SplashManager
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.NativeIdBean
import com.example.ad_lib.sdk.bean.NativeIdList
import com.example.ad_lib.sdk.bean.PromotionBean
import com.example.ad_lib.sdk.bean.PromotionWeightList
import com.example.ad_lib.sdk.bean.SplashIdBean
import com.example.ad_lib.sdk.bean.SplashIdList
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object AdConfigFetcher {
    /**
     * Filled by parseDeliveryIds and exposed read-only through switchIdsAlt.
     */
    private var deliveryIds: ArrayList<Int>? = null

    /**
     * Kept sorted ascending by floorPrice; replaced only when a parse yields a non-empty pair
     * list.
     */
    var splashIds: ArrayList<SplashIdBean>? = null

    var nativeIds: ArrayList<NativeIdBean>? = null

    var promotionBeans: ArrayList<PromotionBean>? = null

    private var interstitialIds: ArrayList<Int>? = null
    private var rewardVideoIds: ArrayList<Int>? = null
    private var ruleIds: ArrayList<Int>? = null
    /**
     * Starts at 1 and is reset to 1 whenever a config lacks a readable int for it.
     */
    private var requestLimit: Int = 1

    /**
     * Falls back to 0 when the config lacks a readable int for it.
     */
    private var logSwitch: Int = 0

    /**
     * Holds only the extracted sub-object as text, or null when the last 200 body lacked it or was
     * not valid JSON.
     */
    private var configJson: String? = null
    /**
     * Starting at 0 lets the first fetchConfig call pass the 30-minute check.
     */
    private var lastFetchTime: Long = 0
    /**
     * Cache for readAssetConfig; once set it is never re-read, even when a read error left it as
     * an empty string.
     */
    private var assetConfigText: String? = null
    /**
     * True only after a 200 response whose extracted sub-object was non-empty.
     */
    private var configValid: Boolean = false
    /**
     * Kept as a Double so it feeds pow directly in the retry delay.
     */
    private var failureCount: Double = 0.0
    /**
     * Blocks overlapping requests; set just before enqueueing and cleared in both callbacks or by
     * endFetch.
     */
    private var fetching: Boolean = false

    val switchIdsAlt: ArrayList<Int>? get() = deliveryIds

    /**
     * Returns splashIds under another name.
     */
    val deliveryIdsAlt: ArrayList<SplashIdBean>? get() = splashIds

    /**
     * Set whenever a result is ready but AdManager2.callBack is null; nothing here clears it.
     */
    private var fallbackRequested: Boolean = false

    val isFallbackRequested: Boolean
        get() = fallbackRequested

    fun markFallbackNeeded() {
        fallbackRequested = true
    }

    /**
     * Each of connect, write and read may take 5 s, but the whole call is cut off at 10 s.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    fun loadRewardVideoIds(configJson: String?) {
        parseRewardVideoIds(configJson)
    }

    /**
     * Returns at once if a request is in flight or the last 200 response is under 30 minutes old;
     * retries run through this same method and obey both checks.
     */
    fun fetchConfig() {
        if (fetching) {
            return
        }

        // Skip when the last successful fetch is less than 30 minutes old
        if (System.currentTimeMillis() - lastFetchTime < 30 * 60 * 1000) {
            return
        }

        val sdkConfig = AdManager2.loadConfig()
        val requestConfig = sdkConfig?.requestConfig
        // Without a request config nothing is sent, and fetching is still false.
        if (requestConfig == null) {
            return
        }
        // Set only after every early return, so those returns can never leave the flag stuck on.
        fetching = true

        val configUrl = StringDecoder.decode("", "")

        val params = HashMap<String, String>()
        val versionKey = StringDecoder.decode("", "")
        val context = AdManager2.application
        val pm = context.packageManager
        // versionName may be null, so null and a failed package lookup both give an empty value.
        params[versionKey] =
            try {
                val versionName: String = pm.getPackageInfo(context.packageName, 0).versionName ?: ""
                versionName
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        params[StringDecoder.decode("", "")] =
            requestConfig.app_name.trim()

        val logPrefix = StringDecoder.decode("", "")
        val logContext = AdManager2.application
        val logPm = logContext.packageManager
        DebugLog.logMessage(
            logPrefix +
                try {
                    val versionName: String = logPm.getPackageInfo(logContext.packageName, 0).versionName ?: ""
                    versionName
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                } +
                StringDecoder.decode("", "") +
                requestConfig.app_name.trim(),
        )

        // Builds base + "?" + key, separator, value, separator for each entry, in HashMap order;
        // deleteCharAt drops the final character, which is the "?" itself when params is empty.
        val sb = StringBuilder().apply {
            append(configUrl + "?")
            if (params.isNotEmpty()) {
                for (key in params.keys) {
                    append(key)
                        .append(StringDecoder.decode("", ""))
                        .append(params[key])
                        .append(StringDecoder.decode("", ""))
                }
            }
            deleteCharAt(length - 1)
        }

        val request = Request.Builder()
            .url(sb.toString())
            .get()
            .build()

        // Both callbacks run off the main thread, which is why the splash check and the retry are
        // posted to MainThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DebugLog.logMessage(StringDecoder.decode("", "") + e.message)
                // The callback is told the fetch failed and gets the bundled asset config text
                // instead.
                configValid = false
                if (AdManager2.callBack != null) {
                    AdManager2.callBack?.onBMSConfigCallBack(false, readAssetConfig())
                } else {
                    markFallbackNeeded()
                }
                fetching = false
                // Delay is 2^min(6, failures) seconds: 1 failure gives 2 s, 3 give 8 s, 6 or more
                // give 64 s. lastFetchTime is not touched here, so a retry within 30 minutes of an
                // earlier success returns early.
                failureCount += 1.0
                // Retry with exponential backoff, capped at 2^6 seconds
                val delayMs = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, failureCount)).toLong())
                MainThread.handler.postDelayed({
                    fetchConfig()
                }, delayMs
                )
            }

            override fun onResponse(call: Call, response: Response) {
                fetching = false
                if (response.code == 200) {
                    // Updated on every 200, even when the body later turns out to lack the
                    // expected sub-object.
                    lastFetchTime = System.currentTimeMillis()
                    failureCount = 0.0
                    val body = response.body?.bytes()?.toString(Charsets.UTF_8)
                    var jsonObj: String? = null
                    // With a null body nothing is parsed and no callback is made.
                    if (body != null) {
                        try {
                            // A missing key or invalid JSON throws, is printed, and leaves jsonObj
                            // null.
                            jsonObj = JSONObject(body).getJSONObject(StringDecoder.decode("", ""))
                                .toString()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        configJson = jsonObj
                        // Empty or null config marks the result invalid and warms the asset cache.
                        // The parse calls below then return at once, so every list keeps its
                        // previous value.
                        if (configJson == null || configJson!!.isEmpty()) {
                            configValid = false
                            readAssetConfig()
                            DebugLog.logMessage(StringDecoder.decode("", ""))
                        } else {
                            configValid = true
                            DebugLog.logMessage(StringDecoder.decode("", "") + configJson)
                        }
                        // Splash IDs are parsed before the posted splash check, so that check sees
                        // the new splashIds.
                        parseRequestParams(configJson)
                        applyRuleIds(configJson)
                        parseDeliveryIds(configJson)
                        parseSplashIds(configJson)
                        MainThread.post {
                            // Splash conditions are rechecked only if SplashManager is still
                            // waiting and its last request was under 3000 ms ago; a stale wait is
                            // only logged.
                            if (SplashManager.isWaitingConfig &&
                                System.currentTimeMillis() - SplashManager.lastRequestTime < 3000
                            ) {
                                DebugLog.logWithTag(
                                    DebugLog.TAG,
                                    StringDecoder.decode("", ""),
                                )
                                SplashManager.checkSplashConditions()
                            } else if (SplashManager.isWaitingConfig) {
                                DebugLog.logWithTag(
                                    DebugLog.TAG,
                                    StringDecoder.decode("", ""),
                                )
                            }
                        }
                        // These run on the callback thread and may finish before the posted splash
                        // block runs.
                        parseNativeIds(configJson)
                        loadRewardVideoIds(configJson)
                        applyInterstitialIds(configJson)
                        parsePromotionWeights(configJson)
                        validateInterstitialIds(configJson)
                        validateDeliveryIds(configJson)

                        if (AdManager2.callBack != null) {
                            // The callback gets configValid with WCommercialSDK.getOnlineConfig(),
                            // not configJson.
                            AdManager2.callBack?.onBMSConfigCallBack(configValid, WCommercialSDK.getOnlineConfig())
                        } else {
                            markFallbackNeeded()
                        }
                    }
                } else {
                    // A non-200 response only closes the body: no retry is scheduled, failureCount
                    // and lastFetchTime stay as they were, and the next fetchConfig call may send
                    // at once.
                    response.close()
                }
            }
        })
    }

    /**
     * Reads an array of pairs. Each pair with exactly two items becomes a bean with the first as
     * floor price and the second as ID, and other sizes are skipped. For example, pairs (2.0, p),
     * (0.5, q) and a one-item pair give [q at 0.5, p at 2.0]. If every pair is the wrong size, an
     * empty list still replaces splashIds.
     */
    fun parseSplashIds(configJson: String?) {
        if (configJson == null || configJson.isEmpty()) return
        try {
            val root = JSONObject(configJson)
            val structure = root.getJSONArray(StringDecoder.decode("", ""))
            val pairStr = structure.toString()
            val parsed = JsonParser.parse(pairStr, SplashIdList::class.java)
            if (parsed != null && !parsed.isEmpty()) {
                val beans = ArrayList<SplashIdBean>()
                for (pair in parsed) {
                    if (pair.size == 2) {
                        beans.add(SplashIdBean(pair[0].toFloat(), pair[1]))
                    }
                }
                // A throw in the loop, for example a non-numeric price, skips this sort and the
                // assignment, so the old list stays.
                beans.sortBy { it.floorPrice }
                splashIds = beans
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same pair shape as parseSplashIds, but the first item is read as a Double weight and the
     * list is sorted ascending by weight.
     */
    fun parsePromotionWeights(configJson: String?) {
        if (configJson == null || configJson.isEmpty()) return
        try {
            val root = JSONObject(configJson)
            val structure = root.getJSONArray(StringDecoder.decode("", ""))
            val pairStr = structure.toString()
            val parsed = JsonParser.parse(pairStr, PromotionWeightList::class.java)
            if (parsed != null && !parsed.isEmpty()) {
                val beans = ArrayList<PromotionBean>()
                for (pair in parsed) {
                    if (pair.size == 2) {
                        val weight = pair[0].toDouble()
                        beans.add(PromotionBean(weight, pair[1]))
                    }
                }
                beans.sortBy { it.weight }
                promotionBeans = beans
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same as parseSplashIds, but it builds NativeIdBean entries and fills nativeIds.
     */
    fun parseNativeIds(configJson: String?) {
        if (configJson == null || configJson.isEmpty()) return
        try {
            val root = JSONObject(configJson)
            val structure = root.getJSONArray(StringDecoder.decode("", ""))
            val pairStr = structure.toString()
            val parsed = JsonParser.parse(pairStr, NativeIdList::class.java)
            if (parsed != null && !parsed.isEmpty()) {
                val beans = ArrayList<NativeIdBean>()
                for (pair in parsed) {
                    if (pair.size == 2) {
                        beans.add(NativeIdBean(pair[0].toFloat(), pair[1]))
                    }
                }
                beans.sortBy { it.floorPrice }
                nativeIds = beans
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The two ints are read in separate try blocks, so a bad value resets only its own field;
     * enableLog is called either way.
     */
    fun parseRequestParams(configJson: String?) {
        if (configJson == null || configJson.isEmpty()) return
        try {
            requestLimit = JSONObject(configJson).getInt(StringDecoder.decode("", ""))
        } catch (e: Exception) {
            requestLimit = 1
            e.printStackTrace()
        }
        try {
            logSwitch = JSONObject(configJson).getInt(StringDecoder.decode("", ""))
        } catch (e: Exception) {
            logSwitch = 0
            e.printStackTrace()
        }
        AnalyticsHelper.enableLog()
    }

    /**
     * Clears the in-flight guard from outside; doing so during a live request lets a second
     * request be enqueued.
     */
    fun endFetch() {
        fetching = false
    }

    /**
     * Joins the asset's lines without newlines and caches the result. An IOException keeps
     * whatever was read so far, possibly an empty string, and the file is never read again.
     */
    fun readAssetConfig(): String? {
        if (assetConfigText == null) {
            val builder = StringBuilder()
            try {
                val context = AdManager2.application
                val stream = context.resources.assets.open(StringDecoder.decode("", ""))
                val reader = InputStreamReader(stream)
                val bufferedReader = BufferedReader(reader)
                while (true) {
                    val line = bufferedReader.readLine() ?: break
                    builder.append(line)
                }
                bufferedReader.close()
                reader.close()
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            assetConfigText = builder.toString()
        }
        return assetConfigText
    }

    /**
     * Only stores the text; it neither re-parses any list nor changes configValid.
     */
    fun setConfigJson(json: String?) {
        configJson = json
    }

    fun getConfigJson(): String? = configJson

    fun isConfigValid(): Boolean = configValid

    fun applyRuleIds(configJson: String?) {
        parseRuleIds(configJson)
    }

    fun applyInterstitialIds(configJson: String?) {
        parseInterstitialIds(configJson)
    }

    /**
     * Builds a local Int list and changes no field. A missing key or any element not boxed as Int
     * throws, and the exception is printed.
     */
    fun validateInterstitialIds(configJson: String?) {
        if (configJson == null || configJson.isEmpty()) return
        try {
            val root = JSONObject(configJson)
            val structure = root.getJSONArray(StringDecoder.decode("", ""))
            val ids = ArrayList<Int>()
            for (i in 0 until structure.length()) {
                ids.add(structure.get(i) as Int)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same as validateInterstitialIds, reading a different key.
     */
    fun validateDeliveryIds(configJson: String?) {
        if (configJson == null || configJson.isEmpty()) return
        try {
            val root = JSONObject(configJson)
            val structure = root.getJSONArray(StringDecoder.decode("", ""))
            val ids = ArrayList<Int>()
            for (i in 0 until structure.length()) {
                ids.add(structure.get(i) as Int)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Falls back to the asset config only while the field is null; after any successful parse the
     * asset is not consulted.
     */
    fun getInterstitialIds(): ArrayList<Int>? {
        if (interstitialIds == null) {
            parseInterstitialIds(readAssetConfig())
        }
        return interstitialIds
    }

    /**
     * Same lazy asset fallback as getInterstitialIds, for reward-video IDs.
     */
    fun getRewardVideoIds(): ArrayList<Int>? {
        if (rewardVideoIds == null) {
            parseRewardVideoIds(readAssetConfig())
        }
        return rewardVideoIds
    }

    fun getRequestLimit(): Int = requestLimit

    fun getLogSwitch(): Int = logSwitch

    /**
     * Any element not boxed as Int, such as 3.0 or "3", throws ClassCastException; the whole list
     * is discarded, ruleIds keeps its old value, and unlike its siblings nothing is printed.
     */
    private fun parseRuleIds(configJson: String?) {
        if (configJson == null || configJson.isEmpty()) return
        try {
            val root = JSONObject(configJson)
            val structure = root.getJSONArray(StringDecoder.decode("", ""))
            val ids = ArrayList<Int>()
            for (i in 0 until structure.length()) {
                ids.add(structure.get(i) as Int)
            }
            ruleIds = ids
        } catch (e: Exception) {
            // malformed or missing data is ignored
        }
    }

    /**
     * Replaces deliveryIds only when every element is an Int; otherwise the old list stays and the
     * exception is printed.
     */
    fun parseDeliveryIds(configJson: String?) {
        if (configJson == null || configJson.isEmpty()) return
        try {
            val root = JSONObject(configJson)
            val structure = root.getJSONArray(StringDecoder.decode("", ""))
            val ids = ArrayList<Int>()
            for (i in 0 until structure.length()) {
                ids.add(structure.get(i) as Int)
            }
            deliveryIds = ids
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same all-or-nothing Int parsing as parseDeliveryIds, filling interstitialIds.
     */
    private fun parseInterstitialIds(configJson: String?) {
        if (configJson == null || configJson.isEmpty()) return
        try {
            val root = JSONObject(configJson)
            val structure = root.getJSONArray(StringDecoder.decode("", ""))
            val ids = ArrayList<Int>()
            for (i in 0 until structure.length()) {
                ids.add(structure.get(i) as Int)
            }
            interstitialIds = ids
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same all-or-nothing Int parsing as parseDeliveryIds, filling rewardVideoIds.
     */
    private fun parseRewardVideoIds(configJson: String?) {
        if (configJson == null || configJson.isEmpty()) return
        try {
            val root = JSONObject(configJson)
            val structure = root.getJSONArray(StringDecoder.decode("", ""))
            val ids = ArrayList<Int>()
            for (i in 0 until structure.length()) {
                ids.add(structure.get(i) as Int)
            }
            rewardVideoIds = ids
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getFailureCount(): Double = failureCount

    /**
     * Sets the exponent base for the next retry delay; a value of 6 or more already gives the 64 s
     * cap.
     */
    fun setFailureCount(count: Double) {
        failureCount = count
    }

    fun setConfigValid(valid: Boolean) {
        configValid = valid
    }

    /**
     * Setting 0 makes the next fetchConfig skip the 30-minute wait.
     */
    fun setLastFetchTime(time: Long) {
        lastFetchTime = time
    }
}
