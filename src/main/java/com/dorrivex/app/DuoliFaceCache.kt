/*
 * resolve returns the distributed address unchanged, and remember accepts a URL without storing
 * it.
 */
package com.dorrivex.app

import android.content.Context

/**
 * duoli-face 地址缓存入口：当前不做缓存，resolve 原样返回分发地址。
 */
object DuoliFaceCache {
    private const val PREFS = "duoli_face_cache"
    private const val KEY_B_URL = "b_url"

    fun remember(context: Context, url: String?) {
    }

    fun resolve(context: Context, distributedUrl: String): String {
        return distributedUrl
    }
}
