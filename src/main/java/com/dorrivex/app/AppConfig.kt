/*
 * Exposes the bundled JSON settings. load reads the asset once into a JSONObject, and each
 * property reads its field again on every access, giving an empty string when the field is
 * missing.
 */
package com.dorrivex.app

import android.content.Context
import org.json.JSONObject

/** The app's settings, shipped as assets/app_config.json. */
class AppConfig(private val json: JSONObject) {
    val channelNumber: String get() = json.optString("channelNumber")
    val channelLink: String get() = json.optString("channelLink")
    val authToken: String get() = json.optString("authToken")
    val keyName: String get() = json.optString("keyName")
    val key: String get() = json.optString("key")
    val landingPageUrl: String get() = json.optString("landingPageUrl")
    val apkLink: String get() = json.optString("apkLink")
    val fbPixel: String get() = json.optString("fbPixel")
    val packageName: String get() = json.optString("packageName")

    fun toJson(): String = json.toString()

    companion object {
        private const val FILE = "app_config.json"

        // Throws if the asset is missing or is not a JSON object.
        fun load(context: Context): AppConfig =
            AppConfig(JSONObject(context.assets.open(FILE).bufferedReader().use { it.readText() }))
    }
}
