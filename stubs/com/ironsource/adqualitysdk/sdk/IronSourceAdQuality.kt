// Stand-in for the ironSource Ad Quality SDK (com.ironsource.adqualitysdk.sdk): the service can't be
// reached here; initialize answers success on the main looper.
package com.ironsource.adqualitysdk.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

enum class ISAdQualityInitError { INIT_FAILED }

interface ISAdQualityInitListener {
    fun adQualitySdkInitSuccess()
    fun adQualitySdkInitFailed(error: ISAdQualityInitError, message: String)
}

class ISAdQualityConfig private constructor(internal val testMode: Boolean, internal val listener: ISAdQualityInitListener?) {
    class Builder {
        private var testMode = false
        private var listener: ISAdQualityInitListener? = null
        fun setTestMode(testMode: Boolean) = apply { this.testMode = testMode }
        fun setAdQualityInitListener(listener: ISAdQualityInitListener?) = apply { this.listener = listener }
        fun build() = ISAdQualityConfig(testMode, listener)
    }
}

class IronSourceAdQuality private constructor() {
    fun initialize(context: Context, appKey: String, config: ISAdQualityConfig) {
        // This stub always reports success on the main looper and ignores the app key and test
        // mode, unlike the real Ad Quality SDK, which can call adQualitySdkInitFailed.
        Handler(Looper.getMainLooper()).post { config.listener?.adQualitySdkInitSuccess() }
    }

    companion object {
        private val instance = IronSourceAdQuality()
        @JvmStatic fun getInstance() = instance
    }
}
