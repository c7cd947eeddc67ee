package com.example.ad_lib.sdk.enums

/** Which owned purchases a list holds: one-time products, subscriptions, or both. */
enum class ProductType { INAPP, SUBS, COMBINED }
