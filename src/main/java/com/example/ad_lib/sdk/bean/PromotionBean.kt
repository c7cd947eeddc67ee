package com.example.ad_lib.sdk.bean

/**推广数据*/
data class PromotionBean(var weight:Double,var packName:String)
