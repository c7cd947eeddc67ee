/*
 * Keeps the advertising ID in memory and fills it either from CounterStore's preferences or, in
 * the background, from Google Play services. fetchAdId runs on the IO dispatcher and calls
 * AdvertisingIdClient. It then stores the result through setAdId, writes a non-empty value back
 * through CounterStore.putString, and calls AnalyticsHelper.login. loadAdId reads preferences only
 * while the in-memory value is null or empty, so once the ID is set it returns the cached copy.
 */
package app.analytics

import app.strings.StringDecoder
import android.app.Application
import android.text.TextUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdIdHolder {

    /**
     * Shared by every accessor here; stays null until preferences or fetchAdId supply a value, and
     * fetchAdId writes it from an IO thread.
     */
    @JvmField
    var adId: String? = null

    @JvmStatic
    fun getAdId(): String? = adId

    @JvmStatic
    fun loadAdId(): String? {
        // TextUtils.isEmpty treats both null and "" as empty, so a stored empty string causes a
        // fresh preferences read on every call, and that read may itself return null.
        if (TextUtils.isEmpty(adId)) {
            adId = CounterStore.getInstance()
                .prefs
                .getString(StringDecoder.decode("", ""), null)
        }
        return adId
    }

    @JvmStatic
    fun setAdId(value: String?) {
        adId = value
    }

    @JvmStatic
    fun fetchAdId(application: Application) {
        // Each call launches its own coroutine on the IO dispatcher, because getAdvertisingIdInfo
        // is a blocking call.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            var info: AdvertisingIdClient.Info? = null

            // Every failure is only logged; info stays null, so the cached ID, preferences and
            // login are all left unchanged.
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(application)
            } catch (e: IOException) {
                DebugLog.logMessage(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                )
            } catch (e: GooglePlayServicesNotAvailableException) {
                DebugLog.logMessage(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                )
            } catch (e: Exception) {
                DebugLog.logMessage(
                    StringDecoder.decode(
                        "",
                        ""
                    ) + e
                )
            }

            // setAdId can overwrite a cached value with a null id, and login still runs then; only
            // the preferences write is skipped.
            if (info != null) {
                setAdId(info.id)

                DebugLog.logMessage(
                    StringDecoder.decode(
                        "",
                        ""
                    ) + getAdId() + StringDecoder.decode(
                        "",
                        ""
                    )
                )

                if (!TextUtils.isEmpty(getAdId())) {
                    CounterStore.getInstance()
                        .putString(
                            StringDecoder.decode(
                                "",
                                ""
                            ),
                            getAdId()
                        )
                }

                AnalyticsHelper.login()
            }
        }
    }
}
