/*
 * Holds an id, name and avatar URL as mutable non-null strings.
 */
package com.example.ad_lib.sdk.bean

data class FaceBookInfo(
    var id: String,
    var name: String,
    var avatarUrl: String
)
