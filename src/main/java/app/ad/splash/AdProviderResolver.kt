/*
 * Maps a placement name to AdSdkInitializer or AdManager by checking decoded names in order, and
 * gives null otherwise.
 */
package app.ad.splash

import ads.AdSdkInitializer
import ads.appopen.AdManager
import app.strings.StringDecoder

class AdProviderResolver {

    fun resolveProvider(placement: String): AdProvider? {
        return when {
            placement == StringDecoder.decode("", "") -> AdSdkInitializer
            placement == StringDecoder.decode("", "") -> AdManager
            else -> null
        }
    }
}
