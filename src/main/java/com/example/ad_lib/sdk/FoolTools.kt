package com.example.ad_lib.sdk

import android.content.Context
import android.os.Build

/** Checks of the running app against configured values; nothing passes by default. */
object FoolTools {
    /** True when the running app's package name is [packageName]. */
    @JvmStatic
    fun isCute(context: Context?, packageName: String): Boolean =
        context != null && packageName.isNotEmpty() && context.packageName == packageName

    /** True when [item] is the running app's package name or the package that installed it (e.g. com.android.vending). */
    @JvmStatic
    fun isYou(context: Context?, item: String): Boolean =
        context != null && item.isNotEmpty() && (context.packageName == item || installerOf(context) == item)

    private fun installerOf(context: Context): String? = try {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pm.getInstallSourceInfo(context.packageName).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
