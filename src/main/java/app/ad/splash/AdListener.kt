package app.ad.splash

// The events an ad slot reports; app.ads.AdCallback turns them into analytics and host callbacks.
interface AdListener {
    fun onRequest()
    fun onShowRequest(placementType: String?)
    fun onShow(placementType: String?)
    fun onLoaded(adSlot: AdSlot?, eCPM: Float?)
    fun onLoadFailed(errorCode: Int?, message: String?, eCPM: Float?)
    fun onShowFailed(errorCode: Int?, message: String?, placementType: String?)
    fun onClose(reward: Boolean, placementType: String?)
    fun onClick(placementType: String?)
}
