/*
 * Defines an ad source with preload, readiness, show, per-format slot creation, dismiss and
 * release. routeEvent maps a decoded event name to one of these operations. It returns the created
 * slot for the create events, and null for the other events or an unknown name.
 */
package app.ad.splash

import app.strings.StringDecoder
import android.app.Activity

abstract class AdProvider {

    abstract fun preload()
    abstract fun isLoaded(): Boolean
    abstract fun showAd(activity: Activity, placement: String)
    abstract fun createRewardVideo(): AdSlot?
    abstract fun createBanner(): AdSlot?
    abstract fun createInterstitial(): AdSlot?
    abstract fun dismiss()
    abstract fun release()

    fun routeEvent(eventType: String): AdSlot? {
        return when (eventType) {
            StringDecoder.decode("", "") -> createInterstitial()
            // let { null } turns the Unit result of dismiss, release and preload into the AdSlot?
            // result that routeEvent returns.
            StringDecoder.decode("", "") -> dismiss().let { null }
            StringDecoder.decode("", "") -> createRewardVideo()
            StringDecoder.decode("", "") -> release().let { null }
            StringDecoder.decode("", "") -> createBanner()
            StringDecoder.decode("", "") -> preload().let { null }
            else -> null
        }
    }
}
