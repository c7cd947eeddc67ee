/*
 * Mutable holder of a business name; appKey can be omitted when constructing.
 */
package com.example.ad_lib.sdk.bean

data class BusinessBean(
    var name: String,
    var appKey: String = ""
)
