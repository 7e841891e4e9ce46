/*
 * Closes the held WebSocket with normal closure code 1000 when the Compose effect is disposed,
 * then clears the shared state.
 */
package com.dalnevan.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import okhttp3.WebSocket

class ChatSocketDisposable(private val wsState: MutableState<WebSocket?>) : DisposableEffectResult {
    /**
     * Exceptions from close are ignored, so the state is still reset to null.
     */
    override fun dispose() { try { wsState.value?.close(1000, "leave") } catch (_: Exception) {}; wsState.value = null }
}
