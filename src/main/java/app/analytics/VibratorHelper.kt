/*
 * Looks up the device vibrator and then vibrates for a duration, plays a pattern or cancels. On
 * API 31 (S) and later it gets the default vibrator from VibratorManager, and on older versions it
 * uses the Vibrator service. Each method repeats the lookup on every call and casts the service
 * result, so a missing service throws before any vibration starts.
 */
package app.analytics

import app.strings.StringDecoder

import android.app.Application
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager

object VibratorHelper {

    fun vibrate(application: Application, durationMs: Long) {
        // VibratorManager exists only from API 31, so older devices take the deprecated Vibrator
        // branch.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = application.getSystemService(StringDecoder.decode("", ""))
                    as VibratorManager
            manager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            (application.getSystemService(StringDecoder.decode("", ""))
                    as Vibrator)
        }
        vibrator.vibrate(durationMs)
    }

    fun vibratePattern(application: Application, pattern: LongArray, repeat: Int) {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = application.getSystemService(StringDecoder.decode("", ""))
                    as VibratorManager
            manager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            (application.getSystemService(StringDecoder.decode("", ""))
                    as Vibrator)
        }
        // repeat is the index in pattern to loop from, and -1 plays the pattern once.
        vibrator.vibrate(pattern, repeat)
    }

    fun cancelVibration(application: Application) {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = application.getSystemService(StringDecoder.decode("", ""))
                    as VibratorManager
            manager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            (application.getSystemService(StringDecoder.decode("", ""))
                    as Vibrator)
        }
        // Only cancel is guarded, and its exceptions are printed and ignored.
        try {
            vibrator.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
