/*
 * Turns web-page event calls into AppsFlyer events, and sends the same values to W2aEventApi. All
 * three public entry points end in the private track method, which checks the name, copies the
 * JSON fields into a map, adds revenue and currency, and then logs the event.
 */
package com.dorrivex.app

import android.content.Context
import com.appsflyer.AppsFlyerLib
import org.json.JSONObject

/**
 * 将 H5 事件映射为 AppsFlyer 事件：JSON 字段作为事件值，revenue/amount + currency 作为 af_revenue/af_currency。
 */
object AfEventMapper {

    class Result(val success: Boolean, val message: String)

    /** jsBridge：key 为事件名，value 为 JSON 数据 */
    fun trackFromH5(context: Context, key: String, value: String): Result {
        val payload = H5atJsBridge.resolveParamsObject(value)
        /**
         * The same payload supplies both the event values and the revenue fields.
         */
        return track(context, key, payload, payload)
    }

    /** h5at：eventToken 为事件名，cbParams 为事件值，revenues 带收入 */
    fun trackDuoliEvent(context: Context, eventToken: String, cbParams: JSONObject?, revenues: JSONObject?): Result =
        track(context, eventToken, cbParams, revenues)

    /** TianchengAndroid.eventTracker：name + JSON payload */
    fun trackTianchengEvent(context: Context, name: String, payload: String): Result =
        trackFromH5(context, name, payload)

    private fun track(context: Context, name: String, fields: JSONObject?, revenues: JSONObject?): Result {
        val eventName = name.trim()
        if (eventName.isEmpty()) return Result(false, "event name is blank")
        val values = HashMap<String, Any>()
        fields?.keys()?.forEach { k ->
            val v = fields.opt(k)
            // Null and JSON-null fields are skipped, because the map holds only non-null values.
            if (v != null && v != JSONObject.NULL) values[k] = v
        }
        // "revenue" is preferred over "amount". optDouble gives NaN when a key is missing, so
        // {"amount":5} alone yields 5.0.
        val revenue = revenues?.optDouble("revenue")?.takeUnless { it.isNaN() }
            ?: revenues?.optDouble("amount")?.takeUnless { it.isNaN() }
        if (revenue != null) {
            values["af_revenue"] = revenue
            // Currency is added only alongside revenue, and a blank currency is dropped.
            revenues?.optString("currency")?.trim()?.takeIf { it.isNotEmpty() }?.let { values["af_currency"] = it }
        }
        AppsFlyerLib.getInstance().logEvent(context, eventName, values)
        W2aEventApi.sendEvent(context, eventName, JSONObject(values).toString())
        // The count includes the added af_revenue and af_currency keys.
        return Result(true, "logged $eventName with ${values.size} values")
    }
}
