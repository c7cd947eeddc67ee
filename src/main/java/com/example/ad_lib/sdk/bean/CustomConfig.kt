/*
 * Pairs a privacy string with a nullable list of custom ads.
 */
package com.example.ad_lib.sdk.bean

data class CustomConfig(
    var adPrivacy:String,
    //广告列表
    var adCustomList:List<CustomAdConfig>?

)
