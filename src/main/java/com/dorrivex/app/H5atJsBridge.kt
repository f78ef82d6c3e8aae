/*
 * Receives JSON messages from web pages through one JavaScript interface method. Tracking requests
 * become AfEventMapper.trackDuoliEvent calls on the main thread. resolveParamsObject accepts
 * params either as a nested object or as JSON text, and other method names are only logged. Parse
 * failures and unsuccessful results also go to AfDiag.
 */
package com.dorrivex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * JS 桥 h5at：postMessage 接收 {"method": ..., "params": {...}}。
 *
 * - trackAdjustEvent / trackAfEvent / trackEvent：params.eventToken（或 eventName）+ cbParams + revenues，
 *   转交 AfEventMapper.trackDuoliEvent
 */
class H5atJsBridge(private val context: Context) {

    @JavascriptInterface
    fun postMessage(message: String?) {
        val raw = message?.trim().orEmpty()
        if (raw.isEmpty()) return
        try {
            val root = JSONObject(raw)
            val method = root.optString("method").trim()
            val params = resolveParamsObject(root.opt("params"))
            // A message is dropped silently if it has no method or if its params are neither an
            // object nor parseable JSON text.
            if (method.isEmpty() || params == null) return

            when (method) {
                "trackAdjustEvent", "trackAfEvent", "trackEvent" -> {
                    // eventName is the fallback when eventToken is blank; if both are blank, an
                    // empty token is still passed to trackDuoliEvent.
                    val eventToken = params.optString("eventToken").trim()
                        .ifBlank { params.optString("eventName").trim() }
                    val cbParams = resolveParamsObject(params.opt("cbParams"))
                    val revenues = resolveParamsObject(params.opt("revenues"))
                    // JavaScript interface calls arrive on a WebView background thread, so
                    // tracking is posted to the main looper.
                    Handler(Looper.getMainLooper()).post {
                        val result = AfEventMapper.trackDuoliEvent(
                            context.applicationContext,
                            eventToken,
                            cbParams,
                            revenues,
                        )
                        Log.i(TAG, "h5at $method token=$eventToken -> ${result.message}")
                        if (!result.success) {
                            AfDiag.log("h5at $method ok=false token=$eventToken msg=${result.message}")
                        }
                    }
                }
                else -> Log.i(TAG, "h5at ignored method=$method")
            }
        } catch (e: Exception) {
            Log.w(TAG, "h5at postMessage parse failed", e)
            AfDiag.log("h5at postMessage fail=${e.message ?: "err"}")
        }
    }

    companion object {
        private const val TAG = "H5atJsBridge"

        /**
         * Returns null for null, JSONObject.NULL, blank or "null" text, unparseable strings and
         * any other type, such as a JSON array.
         */
        fun resolveParamsObject(raw: Any?): JSONObject? {
            if (raw == null || raw == JSONObject.NULL) return null
            if (raw is JSONObject) return raw
            if (raw is String) {
                val text = raw.trim()
                if (text.isEmpty() || text == "null") return null
                return try {
                    JSONObject(text)
                } catch (_: Exception) {
                    null
                }
            }
            return null
        }
    }
}
