/*
 * Routes favorites between the backend and the local Store depending on whether Session holds a
 * non-empty token. A read falls back to Store if the backend fails. A toggle flips the local copy
 * first, then mirrors the change remotely and ignores remote errors, so the two can drift apart.
 * syncOnLogin uploads the local favorites, then overwrites them with the remote list, and stops
 * before overwriting if the upload fails.
 */
package com.dalnevan.app.data

import android.content.Context

/** 收藏统一入口：登录走后端，未登录走本地缓存。 */
object Favorites {

    suspend fun list(ctx: Context): List<House> {
        val token = Session.token
        if (!token.isNullOrEmpty()) {
            try {
                return Api.favorites(token)
            } catch (e: Exception) {
                // 请求失败：降级读本地
            }
        }
        return Store(ctx).favorites()
    }

    /** 返回 true=已收藏，false=取消收藏 */
    suspend fun toggle(ctx: Context, h: House): Boolean {
        val store = Store(ctx)
        // The state is read before flipping, and both the remote call and the return value depend
        // on it.
        val currentlyFav = store.isFavorite(h.id, h.kind)
        store.toggleFavorite(h) // 本地立即翻转，UI 即时反馈

        val token = Session.token
        if (!token.isNullOrEmpty()) {
            try {
                if (currentlyFav) Api.removeFavorite(token, h.id, h.kind)
                else Api.addFavorite(token, h)
            } catch (e: Exception) {
                // 后端失败：本地状态已翻转，不回滚
            }
        }
        return !currentlyFav
    }

    /** 登录完成后：合并本地收藏到后端，再用后端事实覆盖本地 */
    suspend fun syncOnLogin(ctx: Context, token: String) {
        val store = Store(ctx)
        val local = store.favorites()
        if (local.isNotEmpty()) {
            try {
                Api.mergeFavorites(token, local)
            } catch (e: Exception) {
                return   // 合并失败：保留本地收藏，不用后端列表覆盖
            }
        }
        try {
            val remote = Api.favorites(token)
            // If this fetch fails, the local favorites stay as they were, even though any merge
            // already succeeded.
            store.replaceFavorites(remote)
        } catch (e: Exception) {}
    }

    fun clearLocal(ctx: Context) {
        Store(ctx).clearFavorites()
    }
}
