// Stand-in for the ironSource mediation SDK's impression data (com.ironsource.mediationsdk.impressionData):
// sent by the local stand-in to its listeners when an ad is shown.
package com.ironsource.mediationsdk.impressionData

class ImpressionData(
    val adUnit: String,
    val instanceName: String?,
    val adNetwork: String?,
    val revenue: Double?,
    val placement: String?,
)

fun interface ImpressionDataListener {
    fun onImpressionSuccess(impressionData: ImpressionData)
}
