package com.example.ad_lib.sdk.bean

/**请求配置参数*/
data class RequestConfig(var app_name:String)
