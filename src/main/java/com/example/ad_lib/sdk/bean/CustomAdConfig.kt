/*
 * Holds the content of one custom ad: texts, image and video URLs, deep link, package name,
 * rating, weight and RAM bounds.
 */
package com.example.ad_lib.sdk.bean

/**
 * Every property is a mutable non-null var, so callers must supply all fourteen; equality,
 * hashCode, copy and toString cover all of them.
 */
data class CustomAdConfig(
    /**
     * 广告描述
     */
    var adDescription: String,
    /**
     * 广告标题
     */
    var adTitle: String,
    /**
     * 应用图标地址
     */
    var appIconUrl: String,
    /**
     * 应用名称
     */
    var appName: String,
    /**
     * 背景图url
     */
    var backgroundUrl: String,
    /**
     * banner图地址
     */
    var bannerUrl: String,
    /**
     * 唤醒地址
     */
    var deepLink: String,
    /**
     * 包名
     */
    var packName: String,
    /**
     * 隐私政策地址
     */
    var privacyUrl: String,
    /**
     * 评分
     */
    var rating: Float,
    /**
     * 视频地址
     */
    var videoUrl: String,
    /**
     * 权重
     */
    var weight: Double,
    //最小内存限制
    var minRam:Double,
    //最大内存限制
    var maxRam:Double

)
