package com.example.ad_lib.sdk.bean

/**Thinking数据*/
data class ThinkingConfig(var app_id: String, var server_url: String)
