package com.example.ad_lib.sdk.enums

/** How this library treats a product: consumed after purchase, acknowledged once, or a subscription. */
enum class SkuProductType { CONSUMABLE, NON_CONSUMABLE, SUBSCRIPTION }
