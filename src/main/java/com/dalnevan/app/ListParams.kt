package com.dalnevan.app

/** 列表筛选：租售类型、区域、关键词 */
internal data class ListParams(
    val type: String = "sale",
    val district: String = "",
    val q: String = "",
)
