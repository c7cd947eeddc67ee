/*
 * Holds a splash ad ID paired with its floor price.
 */
package com.example.ad_lib.sdk.bean

class SplashIdBean(
    var floorPrice:Float,//底价
    var splashId:String//广告id
)
