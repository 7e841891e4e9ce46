/*
 * Pairs a type key with the name shown on its tab.
 */
package com.dalnevan.app.ui.list

internal data class TypeTab(val key: String, val name: String)
