/*
 * Sends a new nickname to the server and stores the user object it returns in the session.
 */
package com.dalnevan.app.ui.me

import androidx.compose.runtime.MutableState

import com.dalnevan.app.data.Api
import com.dalnevan.app.data.Session

internal suspend fun saveNickname(nick: String, toast: MutableState<String>, editNick: MutableState<Boolean>) {
    try {
        Session.updateUser(Api.updateNickname(Session.token.orEmpty(), nick))
        toast.value = "昵称已更新"
        // The editor only closes on success, and on failure it stays open while the error shows.
        editNick.value = false
    } catch (e: Exception) { toast.value = e.message ?: "保存失败" }
}
