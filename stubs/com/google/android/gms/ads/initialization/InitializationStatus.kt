// Stand-in for Google Mobile Ads initialization (com.google.android.gms.ads.initialization): answered
// locally by com.google.android.gms.ads.MobileAds on the main looper.
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
