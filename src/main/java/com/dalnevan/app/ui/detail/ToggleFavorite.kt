/*
 * Flips a house's saved state through Favorites.toggle, stores the returned value in fav, then
 * sets toast to one of three texts.
 */
package com.dalnevan.app.ui.detail

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevan.app.data.Favorites
import com.dalnevan.app.data.House
import com.dalnevan.app.data.Session

suspend fun toggleFavorite(
    context: Context, house: House, fav: MutableState<Boolean>, toast: MutableState<String>
) {
    fav.value = Favorites.toggle(context, house)
    toast.value =
        if (fav.value) {
            // When the house is now saved, the text depends on whether Session reports a login.
            if (Session.isLoggedIn) "\u5df2\u52a0\u5165\u6536\u85cf\uff08\u4e91\u7aef\u540c\u6b65\uff09"
            else "\u5df2\u6536\u85cf\u5230\u672c\u673a\uff0c\u767b\u5f55\u540e\u53ef\u8de8\u8bbe\u5907\u540c\u6b65"
        } else "\u5df2\u53d6\u6d88\u6536\u85cf"
}
