package com.dalnevan.app.data

/**
 * Category defaults to "资讯"; other fields start empty or zero.
 */
data class NewsItem(
    val id: Int = 0,
    val title: String = "",
    val category: String = "资讯",
    val summary: String = "",
    val date: String = "",
)
