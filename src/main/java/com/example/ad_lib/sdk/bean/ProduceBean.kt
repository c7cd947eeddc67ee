package com.example.ad_lib.sdk.bean

/**内购数据*/
data class ProduceBean(var productId:String,//商品ID
                       var dollar_price:String)//商品价格
