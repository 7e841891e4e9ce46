package com.dalnevan.app.data

/** 区域聚合 */
data class DistrictStat(
    val name: String,
    val count: Int = 0,
    val sale: Int = 0,
    val rent: Int = 0,
    val newCount: Int = 0,
    val avgPrice: Int = 0,
    val avgUnit: Int = 0,
)
