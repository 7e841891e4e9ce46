package com.dalnevan.app.data

/** 经纪人 */
data class Broker(val name: String = "", val store: String = "", val score: Int = 90)
