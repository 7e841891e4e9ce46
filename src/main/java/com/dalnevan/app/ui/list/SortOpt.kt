/*
 * Pairs a sort key with the name shown for it.
 */
package com.dalnevan.app.ui.list

internal data class SortOpt(val key: String, val name: String)
