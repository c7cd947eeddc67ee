/*
 * Formats the current local date and time in the system default zone, using one formatter that is
 * built once from a decoded pattern and reused by every call.
 */
package app.analytics

import app.strings.StringDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object TimeUtil {

    @JvmField
    val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(
        StringDecoder.decode(
            "",
            ""
        )
    )

    @JvmStatic
    fun getCurrentTimestamp(): String {
        return LocalDateTime.now().format(timeFormatter)
    }
}
