/*
 * Registers this device for FCM pushes and reports its token to a server derived from a channel
 * link. start loads Firebase Messaging by reflection on a background thread, requests the token
 * and attaches a proxy listener that passes the finished task to onTokenTask. onTokenTask checks
 * that the task succeeded and hands any non-blank token to reportPushToken. reportPushToken sends
 * the token together with ANDROID_ID as a GET request to the URL built by resolvePushUrl.
 */
package com.dorrivex.app

import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.util.Log
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * FCM Push 接入：按通道 domain 拼上报地址 /service/pushToken。
 * 可选 Firebase Topic 订阅。
 */
object AfPushHelper {

    private const val TAG = "AfPushHelper"
    /**
     * A single thread runs every queued start job and report request in the order they are
     * submitted.
     */
    private val io = Executors.newSingleThreadExecutor()

    fun start(context: Context, channelLink: String) {
        val topic = ""
        val pushUrl = resolvePushUrl(channelLink).trim()
        if (topic.isBlank() && pushUrl.isBlank()) return

        io.execute {
            try {
                // Because Firebase is reached only by reflection, an app without the Messaging
                // library gets ClassNotFoundException here, which is caught below and logged as a
                // skip.
                val fcmClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
                val instance = fcmClass.getMethod("getInstance").invoke(null)

                if (topic.isNotBlank()) {
                    fcmClass.getMethod("subscribeToTopic", String::class.java).invoke(instance, topic)
                    Log.i(TAG, "subscribeToTopic topic=$topic")
                }

                if (pushUrl.isBlank()) return@execute

                val tokenTaskObj = fcmClass.getMethod("getToken").invoke(instance) ?: return@execute
                val onComplete = Class.forName("com.google.android.gms.tasks.OnCompleteListener")
                // Takes the first public addOnCompleteListener that has one parameter whose type
                // name contains OnCompleteListener; if none matches, first throws and the generic
                // catch logs the failure.
                val addListener = tokenTaskObj.javaClass.methods.first {
                    it.name == "addOnCompleteListener" && it.parameterTypes.size == 1 &&
                        it.parameterTypes[0].name.contains("OnCompleteListener")
                }
                // A dynamic proxy implements OnCompleteListener at runtime; only an onComplete
                // call with arguments forwards its first argument, the completed task, to
                // onTokenTask.
                val listener = Proxy.newProxyInstance(
                    onComplete.classLoader,
                    arrayOf(onComplete)
                ) { _, method, args ->
                    if (method.name == "onComplete" && args != null && args.isNotEmpty()) {
                        onTokenTask(context, pushUrl, args[0])
                    }
                    null
                }
                addListener.invoke(tokenTaskObj, listener)
            } catch (_: ClassNotFoundException) {
                Log.i(TAG, "Firebase Messaging 未接入，跳过推送")
            } catch (e: Exception) {
                Log.w(TAG, "start push failed", e)
            }
        }
    }

    private fun onTokenTask(context: Context, pushUrl: String, task: Any) {
        try {
            // The task is inspected through its own class's public methods; an unsuccessful task,
            // a null result or a blank token ends the report quietly.
            val isSuccessful = task.javaClass.getMethod("isSuccessful").invoke(task) as Boolean
            if (!isSuccessful) return
            val token = task.javaClass.getMethod("getResult").invoke(task)?.toString()?.trim().orEmpty()
            if (token.isBlank()) return
            reportPushToken(context, pushUrl, token)
        } catch (e: Exception) {
            Log.w(TAG, "onTokenTask failed", e)
        }
    }

    /** 上报：GET ?appDeviceId={ANDROID_ID}&token={token} */
    fun reportPushToken(context: Context, pushUrl: String, token: String) {
        val appDeviceId = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.trim().orEmpty()
        // No request is made if the device id, the token or the URL is blank.
        if (appDeviceId.isBlank() || token.isBlank() || pushUrl.isBlank()) return

        io.execute {
            var conn: HttpURLConnection? = null
            try {
                val sep = if (pushUrl.contains('?')) '&' else '?'
                val endpoint = buildString {
                    append(pushUrl)
                    append(sep)
                    append("appDeviceId=")
                    append(URLEncoder.encode(appDeviceId, "UTF-8"))
                    append("&token=")
                    append(URLEncoder.encode(token, "UTF-8"))
                }
                conn = URL(endpoint).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.instanceFollowRedirects = true
                // Reading responseCode sends the request; the status is only logged and the
                // response body is never read.
                val code = conn.responseCode
                Log.i(TAG, "pushToken report code=$code")
            } catch (e: Exception) {
                Log.w(TAG, "reportPushToken failed", e)
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                conn?.disconnect()
            }
        }
    }

    fun resolvePushUrl(channelLink: String): String {
        val direct = ""
        if (direct.isNotBlank()) return direct
        return try {
            val uri = Uri.parse(channelLink)
            val host = uri.host?.trim().orEmpty()
            val scheme = (uri.scheme ?: "https").trim()
            if (host.isBlank()) "" else "$scheme://$host/service/pushToken"
        } catch (_: Exception) {
            ""
        }
    }
}
