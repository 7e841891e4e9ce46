/*
 * Holds one bottom-bar tab's icon text and its label.
 */
package com.dalnevan.app

internal data class TabItem(val icon: String, val label: String)
