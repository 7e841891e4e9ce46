/*
 * Immutable chat entry value; system defaults to false, so ordinary messages can omit it.
 */
package com.dalnevan.app.ui.chat

data class ChatMessage(val key: Long, val mine: Boolean, val text: String, val time: String, val system: Boolean = false)
