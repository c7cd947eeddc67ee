// Stand-in for the ThinkingData analytics SDK: its collection server can't be reached here, so events
// (merged with the dynamic super properties) and user properties are kept in memory, per instance,
// for a run or a test to read: ThinkingAnalyticsSDK.events, ThinkingAnalyticsSDK.userProperties.
package cn.thinkingdata.analytics

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TDConfig private constructor(val context: Context, val appId: String, val serverUrl: String) {
    enum class ModeEnum { NORMAL }

    val name: String get() = appId
    @JvmField var timeZone: TimeZone = TimeZone.getDefault()
    @JvmField var mode = ModeEnum.NORMAL

    fun setDefaultTimeZone(zone: TimeZone) { timeZone = zone }
    fun setMode(mode: ModeEnum) { this.mode = mode }

    companion object {
        private val configs = HashMap<String, TDConfig>()
        @JvmStatic @Synchronized
        fun getInstance(context: Context, appId: String, serverUrl: String): TDConfig =
            configs.getOrPut(appId) { TDConfig(context.applicationContext ?: context, appId, serverUrl) }
    }
}

/** One tracked event: name, properties (super properties merged in), time (calibrated) and account. */
class TDEvent(val name: String, val properties: JSONObject, val time: Date, val accountId: String?)

class ThinkingAnalyticsSDK internal constructor(val config: TDConfig) {
    val events: MutableList<TDEvent> = Collections.synchronizedList(ArrayList())
    val userProperties = JSONObject()

    fun track(eventName: String, properties: JSONObject?) {
        val merged = JSONObject()
        for (source in listOfNotNull(TDAnalytics.dynamicSuperProperties?.invoke(), properties)) {
            source.keys().forEach { merged.put(it, source.get(it)) }
        }
        val now = Date(System.currentTimeMillis() + TDAnalytics.timeOffset)
        events += TDEvent(eventName, merged, now, TDAnalytics.accountId)
        if (TDAnalytics.logEnabled) Log.d("ThinkingAnalytics", "track $eventName $merged")
    }

    fun user_setOnce(properties: JSONObject) = synchronized(userProperties) {
        properties.keys().forEach { if (!userProperties.has(it)) userProperties.put(it, properties.get(it)) }
    }

    fun getTimeString(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply { timeZone = config.timeZone }.format(date)
}

object TDAnalytics {
    /** Instances by config name. */
    @JvmField val sInstances: MutableMap<String, ThinkingAnalyticsSDK> = Collections.synchronizedMap(HashMap())
    @Volatile var accountId: String? = null; private set
    @Volatile var timeOffset = 0L; private set
    @Volatile var thirdPartySharing = 0; private set
    @Volatile var autoTrack = 0; private set
    @Volatile var logEnabled = false; private set
    @Volatile var dynamicSuperProperties: (() -> JSONObject)? = null; private set

    @JvmStatic fun init(config: TDConfig) { sInstances.getOrPut(config.name) { ThinkingAnalyticsSDK(config) } }
    /** Takes the given time as now: later events are stamped with the offset. */
    @JvmStatic fun calibrateTime(timestamp: Long) { timeOffset = timestamp - System.currentTimeMillis() }
    @JvmStatic fun login(accountId: String?) { this.accountId = accountId }
    @JvmStatic fun enableThirdPartySharing(types: Int) { thirdPartySharing = thirdPartySharing or types }
    @JvmStatic fun setDynamicSuperProperties(provider: () -> JSONObject) { dynamicSuperProperties = provider }
    @JvmStatic fun enableAutoTrack(types: Int) { autoTrack = autoTrack or types }
    @JvmStatic fun enableLog(enable: Boolean) { logEnabled = enable }
}
