package app.analytics

import com.google.gson.Gson

object JsonParser {
    private val gson = Gson()

    // Null when the text is not JSON of that shape.
    @JvmStatic
    fun <T> parse(json: String?, type: Class<T>): T? = try {
        gson.fromJson(json, type)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)
}
