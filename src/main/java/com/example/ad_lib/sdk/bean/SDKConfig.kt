package com.example.ad_lib.sdk.bean

/**SDK数据对象*/
data class SDKConfig(
    var isAppKey:String,//AppKey
    var requestConfig: RequestConfig,//请求配置参数
    var ajConfig: AjConfig,//AJ数据
    var thConfig:ThinkingConfig?,//Thinking数据
    var gpConfig: GpConfig,//内购数据
    var fool:MutableList<String>?,//广告球
)
