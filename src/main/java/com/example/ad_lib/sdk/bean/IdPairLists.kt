package com.example.ad_lib.sdk.bean

/** Config lists of [value, id] pairs, read as strings. */
class SplashIdList : ArrayList<ArrayList<String>>()

class NativeIdList : ArrayList<ArrayList<String>>()

class PromotionWeightList : ArrayList<ArrayList<String>>()
