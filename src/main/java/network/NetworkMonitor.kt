/*
 * Watches for Wi-Fi or cellular networks with internet capability and starts an ad config fetch
 * whenever one becomes available. startMonitoring logs when no network is up and then registers
 * the callback. stopMonitoring unregisters that callback and clears the field.
 */
package network

import ads.config.AdConfigFetcher
import app.ads.AdManager2
import app.analytics.DebugLog
import app.strings.StringDecoder
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

object NetworkMonitor {

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun startMonitoring() {
        connectivityManager = AdManager2.application.getSystemService(StringDecoder.decode("", "")) as ConnectivityManager

        val activeNetwork = connectivityManager?.activeNetworkInfo
        // Both isConnected and isAvailable must hold, and a missing active network counts as
        // offline. Being offline is only logged and does not stop the registration below.
        val isInternetAvailable = activeNetwork?.isConnected == true && activeNetwork.isAvailable

        if (!isInternetAvailable) {
            DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
        }

        // Listing two transports matches a network that has either one, as long as it offers
        // internet.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Android also calls onAvailable for a matching network that is already up at
            // registration, so the config fetch can run right away.
            override fun onAvailable(network: Network) {
                onNetworkAvailable()
            }

            override fun onLost(network: Network) {
                onNetworkLost()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
            }
        }

        connectivityManager?.registerNetworkCallback(request, networkCallback!!)
    }

    private fun onNetworkAvailable() {
        DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))

        AdConfigFetcher.fetchConfig()
    }

    private fun onNetworkLost() {
        DebugLog.logWithTag(DebugLog.TAG, StringDecoder.decode("", ""))
    }

    fun stopMonitoring() {
        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        networkCallback = null
    }
}
