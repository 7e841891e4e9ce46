/*
 * Submits the booking dialog's name, phone and message through onSubmit, writes a result text into
 * tip, passes the success text to onDone, and always clears sending at the end.
 */
package com.dalnevan.app.ui.detail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun bookDialogSubmit(
    onSubmit: suspend (String,String,String)->Boolean, onDone:(String)->Unit,
    name: MutableState<String>, phone: MutableState<String>, msg: MutableState<String>,
    tip: MutableState<String>, sending: MutableState<Boolean>,
) {
    val message = "\u63d0\u4ea4\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
    // Cancellation is rethrown so the coroutine still stops; any other exception shows its own
    // message, or the fallback text when it has none.
    try {
        val ok = onSubmit(name.value, phone.value, msg.value)
        if (ok) { tip.value = "\u63d0\u4ea4\u6210\u529f\uff01\u7ecf\u7eaa\u4eba\u4f1a\u5c3d\u5feb\u8054\u7cfb\u60a8"; onDone("\u63d0\u4ea4\u6210\u529f\uff01\u7ecf\u7eaa\u4eba\u4f1a\u5c3d\u5feb\u8054\u7cfb\u60a8") }
        else { tip.value = message }
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { tip.value = e.message ?: message }
    finally { sending.value = false }
}
