/*
 * Holds overall listing counts, average price and per-district figures, each defaulting to zero or
 * empty.
 */
package com.dalnevan.app.data

data class Stats(
    val avgPrice: Int = 0,
    val sale: Int = 0,
    val rent: Int = 0,
    val newCount: Int = 0,
    val shop: Int = 0,
    val office: Int = 0,
    val recent30: Int = 0,
    val districts: List<DistrictStat> = emptyList(),
)
