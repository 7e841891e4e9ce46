/*
 * Fetches an SSO ticket URL for the current token and opens it in a viewing activity, showing any
 * failure as a toast.
 */
package com.dalnevan.app.ui.me

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dalnevan.app.data.Api
import com.dalnevan.app.data.Session

internal suspend fun openSsoTicket(ctx: Context, toast: MutableState<String>) {
    try {
        val url = Api.ssoTicket(Session.token.orEmpty())
        // An empty URL is ignored without a message, and errors from startActivity are also caught
        // below.
        if (url.isNotEmpty()) ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) { toast.value = e.message ?: "打开失败" }
}
