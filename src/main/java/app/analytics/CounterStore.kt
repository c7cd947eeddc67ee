package app.analytics

import android.content.Context
import android.content.SharedPreferences
import app.ads.AdManager2

/**
 * The SDK's preferences: show counts, revenue still to report, flags and stored values.
 */
class CounterStore private constructor(context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("wsdk_prefs", Context.MODE_PRIVATE)

    fun contains(key: String): Boolean = prefs.contains(key)

    fun getBoolean(key: String): Boolean = read(false) { prefs.getBoolean(key, false) }

    fun putBoolean(value: Boolean, key: String) = prefs.edit().putBoolean(key, value).apply()

    fun getCount(key: String): Int = read(0) { prefs.getInt(key, 0) }

    fun putCount(count: Int, key: String) = prefs.edit().putInt(key, count).apply()

    fun getFloat(key: String): Float = read(0f) { prefs.getFloat(key, 0f) }

    fun putFloat(value: Float, key: String) = prefs.edit().putFloat(key, value).apply()

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    // The SDK's hidden keys may share one name across types: a value of another type reads as the default.
    private inline fun <T> read(default: T, get: () -> T): T = try {
        get()
    } catch (e: ClassCastException) {
        default
    }

    companion object {
        const val PRIMARY_SHOW_COUNT_KEY = "primary_show_count"
        const val SECONDARY_SHOW_COUNT_KEY = "secondary_show_count"

        @Volatile
        private var instance: CounterStore? = null

        @JvmStatic
        fun getInstance(): CounterStore =
            instance ?: synchronized(this) { instance ?: CounterStore(AdManager2.application).also { instance = it } }
    }
}
