/*
 * Lists the five share targets AdManager2.share hands to ShareHelper.
 */
package com.example.ad_lib.sdk.enums

enum class ShareMethod { Type_Messenger, Type_WhatsApp, Type_FaceBook, Type_Twitter, Type_System }
