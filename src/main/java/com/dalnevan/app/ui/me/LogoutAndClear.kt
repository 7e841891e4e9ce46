/*
 * Ends the signed-in session, wipes locally held user data, then notifies the UI.
 */
package com.dalnevan.app.ui.me

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalnevan.app.data.Api
import com.dalnevan.app.data.Favorites
import com.dalnevan.app.data.House
import com.dalnevan.app.data.Session
import com.dalnevan.app.data.Store

internal suspend fun logoutAndClear(
    ctx: Context,
    store: Store,
    onLoggedOut: () -> Unit,
    favs: MutableState<List<House>>,
    toast: MutableState<String>,
) {
    // The server logout only runs when a token exists, and if it throws, none of the local
    // clearing below happens.
    Session.token?.let { Api.logout(it) }
    Session.clear()
    Favorites.clearLocal(ctx)
    store.purgeLegacyHistory()
    favs.value = emptyList()
    toast.value = "已退出登录"
    // The callback runs last, after the favourites list and toast are already reset.
    onLoggedOut()
}
