package com.example.ad_lib.sdk.bean

data class AdConfigBean(
    var name: String, // 广告平台
    var type: String, // 广告类型
    var business: String, // 接入的业务量
    var adPosition: String // 广告位
)
