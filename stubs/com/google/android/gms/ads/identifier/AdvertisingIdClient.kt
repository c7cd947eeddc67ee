// Stand-in for the advertising id client (play-services-ads-identifier): Google Play services can't be
// reached here, so the stand-in is the device: one random id made per process, ad tracking not limited.
// A test sets AdvertisingIdClient.failure to make the call throw it
// (e.g. GooglePlayServicesNotAvailableException(1)).
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    private val deviceId: String by lazy { UUID.randomUUID().toString() }
    @JvmField @Volatile var failure: Exception? = null

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        failure?.let { throw it }
        return Info(deviceId, false)
    }
}
