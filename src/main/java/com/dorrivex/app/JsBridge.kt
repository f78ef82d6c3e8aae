/*
 * Exposes AppConfig values to JavaScript in a WebView: one getter per field, plus the whole config
 * as JSON. It also forwards W2A parameter saving and visitor lookups to W2aEventApi, passing the
 * application context. Each getter returns its config value unchanged. saveW2aValue hands over the
 * page's JSON string as received.
 */
package com.dorrivex.app

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONException

/**
 * JavaScript 接口
 * 让网页可以调用 Android 原生功能
 */
class JsBridge(private val context: Context, private val config: AppConfig) {

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getConfig(): String {
        return config.toJson()
    }

    @JavascriptInterface
    fun getChannelNumber(): String {
        return config.channelNumber
    }

    @JavascriptInterface
    fun getChannelLink(): String {
        return config.channelLink
    }

    @JavascriptInterface
    fun getAuthToken(): String {
        return config.authToken
    }

    @JavascriptInterface
    fun getKeyName(): String {
        return config.keyName
    }

    @JavascriptInterface
    fun getKey(): String {
        return config.key
    }

    @JavascriptInterface
    fun getLandingPageUrl(): String {
        return config.landingPageUrl
    }

    @JavascriptInterface
    fun getApkLink(): String {
        return config.apkLink
    }

    @JavascriptInterface
    fun getFbPixel(): String {
        return config.fbPixel
    }

    /** 保存 H5 回传的 W2A 参数 JSON。 */
    @JavascriptInterface
    fun saveW2aValue(json: String) {
        W2aEventApi.saveParamsJson(context.applicationContext, json)
    }

    /** 向 H5 返回访客信息。 */
    @JavascriptInterface
    fun getVisitorInfo(): String {
        return W2aEventApi.getVisitorInfo(context.applicationContext)
    }
}
