/*
 * Stand-in for AppsFlyer's SDK, whose events go only to AppsFlyer's servers: the install's uid is
 * made once and kept, and each event is written to the log under the tag AppsFlyer.
 */
package com.appsflyer

import android.content.Context
import android.util.Log
import java.util.UUID

class AppsFlyerLib private constructor() {

    @Synchronized
    fun getAppsFlyerUID(context: Context): String? {
        val prefs = context.getSharedPreferences("appsflyer_stub", Context.MODE_PRIVATE)
        prefs.getString("uid", null)?.let { return it }
        val uid = "${System.currentTimeMillis()}-${UUID.randomUUID().mostSignificantBits.toULong()}"
        prefs.edit().putString("uid", uid).commit()
        return uid
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        Log.i("AppsFlyer", "logEvent $eventName $eventValues")
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
