/*
 * Keeps web-to-app attribution data in the w2a_attribution preferences, with one slot for a raw
 * value and one for JSON params. Incoming intent data is first Base64-decoded where possible; text
 * starting with "{" is treated as JSON and ends up in the params slot, even when it arrives
 * through saveValue. getVisitorInfo reads the slots back and prefers the params. sendEvent only
 * records the latest event locally, overwriting the one before.
 */
package com.dorrivex.app

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.nio.ByteBuffer

/** Stores w2a attribution values and the last event in shared preferences. */
object W2aEventApi {
    private const val PREFS = "w2a_attribution"
    private const val KEY_VALUE = "visitor_value"
    private const val KEY_PARAMS = "visitor_params"

    fun saveValue(context: Context, value: String) {
        // The value is trimmed before it is stored and before the JSON check, so " {...}" still
        // counts as JSON.
        if (value.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_VALUE, value.trim())
            .apply()
        parseAndStoreParams(context, value.trim())
    }

    fun saveParamsJson(context: Context, json: String) {
        if (json.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PARAMS, json.trim())
            .apply()
    }

    /** Stored params, or the raw value (wrapped as { postParam: value } unless it is JSON). */
    fun getVisitorInfo(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val params = prefs.getString(KEY_PARAMS, "").orEmpty()
        // Params win over the raw value; with neither stored the result is "{}", and a plain value
        // abc becomes {"postParam":"abc"}.
        if (params.isNotBlank()) return params
        val value = prefs.getString(KEY_VALUE, "").orEmpty()
        if (value.isBlank()) return "{}"
        return if (value.startsWith("{")) value
        else JSONObject().put("postParam", value).toString()
    }

    fun handleSaveDataIntent(context: Context, key: String?, value: String?) {
        val raw = value?.takeIf { it.isNotBlank() } ?: return
        val decoded = tryDecode(raw)
        when {
            // Anything under the attribution key, or any decoded JSON object, goes to the params
            // slot; other text is stored as the raw value.
            key.equals("attribution", ignoreCase = true) ||
                decoded.startsWith("{") -> saveParamsJson(context, decoded)
            else -> saveValue(context, decoded)
        }
    }

    /** Records the last event name, payload and timestamp in preferences. */
    fun sendEvent(context: Context, eventName: String, payload: String = "") {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("last_event", eventName)
            .putString("last_event_payload", payload)
            .putLong("last_event_ts", System.currentTimeMillis())
            .apply()
    }

    private fun parseAndStoreParams(context: Context, value: String) {
        if (!value.startsWith("{")) return
        saveParamsJson(context, value)
    }

    private fun tryDecode(value: String): String {
        return try {
            // Decoding uses URL-safe Base64 with no line wrapping, and the UTF-8 decoder rejects
            // malformed bytes; input that fails either step is kept as given, while input that
            // happens to be valid Base64 of valid UTF-8 is replaced by its decoded text.
            val decoded = Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP)
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(decoded)).toString()
        } catch (_: Exception) {
            value
        }
    }
}
