/*
 * Holds a native ad ID paired with its floor price.
 */
package com.example.ad_lib.sdk.bean

class NativeIdBean(
    var floorPrice:Float,//底价
    var nativeId:String//广告id
)
