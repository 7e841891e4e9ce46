/*
 * Holds one page of houses plus the overall total; page defaults to 1, size to 10.
 */
package com.dalnevan.app.data

data class HousePage(
    val items: List<House> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val size: Int = 10,
)
