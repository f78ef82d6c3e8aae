/*
 * Connects a WebView page to native Android features through a JavaScript bridge object and builds
 * a user agent that marks the app shell. Page calls arrive on a background thread. Most of them
 * are posted to the main looper, where they drive the WebView, start activities or forward events
 * through reflection to Facebook and Firebase analytics plus AfEventMapper. Callback results
 * return to the page through invokeJsCallback, which runs a named global function. The companion
 * object keeps a per-install identifier in shared preferences and appends it with the shell
 * version to the user agent.
 */
package com.dorrivex.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import java.util.UUID

/**
 * JavaScript interface exposed to the WebView.
 */
class TianchengAndroidBridge(
    private val activity: Activity,
    private val webViewProvider: () -> WebView?,
) {
    /**
     * JavascriptInterface methods run on a WebView binder thread, so WebView, activity and SDK
     * calls are posted through this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun eventTracker(eventName: String?, payloadJson: String?) {
        val name = eventName?.trim().orEmpty()
        if (name.isEmpty()) return
        // A page that passes JavaScript null as text gets an empty payload, so " null " becomes
        // "".
        val payload = payloadJson?.trim().orEmpty().let { if (it == "null") "" else it }
        Log.i(TAG, "eventTracker name=$name payload=${payload.take(200)}")
        AfDiag.log("tiancheng eventTracker name=$name val=${payload.take(240)}")
        // The Facebook SDK is prepared before the Facebook event is logged. Each tracker swallows
        // its own exceptions, so a failure in one still lets the later trackers run.
        main.post {
            ensureFacebookSdk()
            trackFacebookCustom(name, payload)
            trackGoogleAnalytics(name, payload)
            try {
                AfEventMapper.trackTianchengEvent(activity.applicationContext, name, payload)
            } catch (e: Exception) {
                Log.w(TAG, "eventTracker af map failed", e)
            }
        }
    }

    @JavascriptInterface
    fun openWebView(url: String?) {
        val target = url?.trim().orEmpty()
        if (target.isBlank()) return
        // A relative URL has no scheme and yields null, so it is rejected just like "file:" or
        // "intent:" links.
        val scheme = try {
            Uri.parse(target).scheme?.lowercase()
        } catch (_: Exception) {
            null
        }
        if (scheme != "http" && scheme != "https") {
            Log.w(TAG, "openWebView ignored scheme=$scheme")
            return
        }
        main.post {
            try {
                webViewProvider()?.loadUrl(target)
            } catch (e: Exception) {
                Log.w(TAG, "openWebView failed", e)
            }
        }
    }

    @JavascriptInterface
    fun openAndroid(url: String?) {
        val target = url?.trim().orEmpty()
        if (target.isBlank()) return
        // No scheme check is made here, so any URI goes to ACTION_VIEW. If no app handles it, the
        // ActivityNotFoundException is caught and logged.
        main.post {
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) {
                Log.w(TAG, "openAndroid failed", e)
            }
        }
    }

    @JavascriptInterface
    fun googleLogin(callbackName: String?) {
        main.postDelayed({
            invokeJsCallback(callbackName, "")
            AfDiag.log("tiancheng googleLogin callback=${callbackName.orEmpty()} token_empty=1")
        }, 200)
    }

    @JavascriptInterface
    fun facebookLogin(callbackName: String?) {
        main.postDelayed({
            invokeJsCallback(callbackName, "")
            AfDiag.log("tiancheng facebookLogin callback=${callbackName.orEmpty()} token_empty=1")
        }, 200)
    }

    /**
     * Resolves FirebaseMessaging.getToken() via reflection on a background thread
     * and passes the token (or an empty string) to the JS callback.
     */
    @JavascriptInterface
    fun getFcmToken(callbackName: String?) {
        val cb = callbackName?.trim().orEmpty()
        // A separate thread is used because waiting on the token task blocks with sleeps.
        Thread {
            var token = ""
            try {
                val fcmClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
                val instance = fcmClass.getMethod("getInstance").invoke(null)
                val task = fcmClass.getMethod("getToken").invoke(instance)
                val taskClass = task.javaClass
                // An already finished task skips the loop. Otherwise it polls every 100 ms for at
                // most 3000 ms, which is 30 checks.
                var done = taskClass.getMethod("isComplete").invoke(task) as Boolean
                var waitMs = 0
                while (!done && waitMs < 3000) {
                    Thread.sleep(100)
                    waitMs += 100
                    done = taskClass.getMethod("isComplete").invoke(task) as Boolean
                }
                // A timeout, a failed task, a non-string result or Firebase being absent all leave
                // the token as "". The callback is still invoked.
                if (done && taskClass.getMethod("isSuccessful").invoke(task) as Boolean) {
                    token = taskClass.getMethod("getResult").invoke(task) as? String ?: ""
                }
            } catch (e: Exception) {
                Log.i(TAG, "getFcmToken no firebase: ${e.message}")
            }
            invokeJsCallback(cb, token)
        }.start()
    }

    private fun invokeJsCallback(callbackName: String?, arg: String) {
        val cb = callbackName?.trim().orEmpty()
        // Only a plain identifier such as "onToken" may be spliced into the script. "a.b" or
        // "x();" is dropped silently.
        if (cb.isEmpty() || !cb.matches(Regex("^[A-Za-z_][A-Za-z0-9_]*$"))) return
        // JSONObject.quote yields a double-quoted, escaped literal that JavaScript parses as a
        // string.
        val quoted = JSONObject.quote(arg)
        // Posting here lets this helper be called from the token worker thread as well as the main
        // thread.
        main.post {
            try {
                // The typeof guard turns a missing callback into a no-op, and the inner try hides
                // errors thrown by the page's function.
                webViewProvider()?.evaluateJavascript(
                    "try{typeof window.$cb==='function'&&window.$cb($quoted)}catch(e){}",
                    null,
                )
            } catch (e: Exception) {
                Log.w(TAG, "invokeJsCallback failed", e)
            }
        }
    }

    private fun ensureFacebookSdk() {
        try {
            // getIdentifier returns 0 when no facebook_app_id string exists. A blank id skips SDK
            // setup, and any missing class is ignored.
            val appId = activity.resources.getIdentifier("facebook_app_id", "string", activity.packageName)
                .let { if (it != 0) activity.getString(it).trim() else "" }
            if (appId.isBlank()) return
            val sdkClass = Class.forName("com.facebook.FacebookSdk")
            val init = sdkClass.getMethod("isInitialized").invoke(null) as? Boolean
            if (init != true) {
                // Initialization happens only once, but activateApp is called on every tracked
                // event.
                sdkClass.getMethod("sdkInitialize", Context::class.java).invoke(null, activity.applicationContext)
            }
            Class.forName("com.facebook.appevents.AppEventsLogger")
                .getMethod("activateApp", Application::class.java)
                .invoke(null, activity.application)
        } catch (_: Exception) {
        }
    }

    private fun trackFacebookCustom(eventName: String, payload: String) {
        try {
            val loggerClass = Class.forName("com.facebook.appevents.AppEventsLogger")
            val logger = loggerClass.getMethod("newLogger", Context::class.java)
                .invoke(null, activity.applicationContext)
            val bundle = Bundle()
            // Only an object payload fills the bundle, so "[1,2]" logs the event with no
            // parameters. Malformed JSON throws and drops the whole event.
            if (payload.startsWith("{")) {
                val json = JSONObject(payload)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = json.opt(k) ?: continue
                    // Numbers become doubles. Everything else is stored as text, so booleans
                    // become "true"/"false" and nested objects become JSON strings.
                    when (v) {
                        is Number -> bundle.putDouble(k, v.toDouble())
                        else -> bundle.putString(k, v.toString())
                    }
                }
            }
            loggerClass.getMethod("logEvent", String::class.java, Bundle::class.java)
                .invoke(logger, eventName, bundle)
        } catch (_: Exception) {
        }
    }

    private fun trackGoogleAnalytics(eventName: String, payload: String) {
        try {
            val faClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
            val instance = faClass.getMethod("getInstance", Context::class.java)
                .invoke(null, activity.applicationContext)
            val bundle = Bundle()
            if (payload.startsWith("{")) {
                val json = JSONObject(payload)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = json.opt(k) ?: continue
                    // Unlike the Facebook path, booleans stay booleans here. Text values longer
                    // than 100 characters are left out.
                    when (v) {
                        is Number -> bundle.putDouble(k, v.toDouble())
                        is Boolean -> bundle.putBoolean(k, v)
                        else -> {
                            val s = v.toString()
                            if (s.length <= 100) bundle.putString(k, s)
                        }
                    }
                }
            }
            // Example: "2nd purchase-ok" becomes "2nd_purchase_ok", then "e_2nd_purchase_ok".
            // Truncation happens before the prefix, so a name can reach 42 characters. An empty
            // result becomes "event", which also keeps first() from throwing.
            val safeName = eventName.replace(Regex("[^A-Za-z0-9_]"), "_").take(40)
                .ifBlank { "event" }
                .let { if (it.first().isDigit()) "e_$it" else it }
            faClass.getMethod("logEvent", String::class.java, Bundle::class.java)
                .invoke(instance, safeName, bundle)
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val TAG = "TianchengAndroid"
        /**
         * This version is written into the user-agent marker.
         */
        const val SHELL_VER = "1.0.0"

        /**
         * The value is cached under "uuid". The first call uses ANDROID_ID, or 32 hex digits from
         * a random UUID if that is blank, so later calls return the same value until the app data
         * is cleared.
         */
        fun shellUuid(context: Context): String {
            val prefs = context.getSharedPreferences("tiancheng_shell", Context.MODE_PRIVATE)
            var uuid = prefs.getString("uuid", "")?.trim().orEmpty()
            if (uuid.isNotBlank()) return uuid
            uuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.trim().orEmpty()
            if (uuid.isBlank()) uuid = UUID.randomUUID().toString().replace("-", "")
            // apply writes the value asynchronously, and the in-memory preferences already hold it
            // for the next call.
            prefs.edit().putString("uuid", uuid).apply()
            return uuid
        }

        /** Appends the shell marker to the user agent unless a versioned one is already present. */
        fun buildUserAgent(baseUa: String, context: Context): String {
            // Spaces are removed so the brand stays a single user-agent token, for example "Sony
            // Mobile" becomes "SonyMobile".
            val brand = (Build.BRAND ?: Build.MANUFACTURER ?: "Android").replace(" ", "")
            val shell = "$brand/AppShellVer:$SHELL_VER UUID/${shellUuid(context)}"
            var ua = baseUa
            // The marker is appended when "AppShellVer" is absent, or when it is present without a
            // three-part version such as "AppShellVer:1.0.0". trim covers an empty base agent,
            // which would otherwise leave a leading space.
            if (!ua.contains("AppShellVer", ignoreCase = true)) {
                ua = "$ua $shell".trim()
            } else if (!Regex("App\\S*?Ver:\\d+\\.\\d+\\.\\d+", RegexOption.IGNORE_CASE).containsMatchIn(ua)) {
                ua = "$ua $shell".trim()
            }
            return ua
        }
    }
}
