/*
 * Sends single diagnostic text lines to a fixed HTTP endpoint. log tags and truncates the line on
 * the caller's thread. It then queues a task on the shared single-thread executor, which wraps the
 * line in a JSON body with fixed identifying fields and POSTs it, so posts go out one at a time in
 * call order.
 */
package com.dorrivex.app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Best-effort server-side diagnostics for native-AF mode.
 *
 * Each line is tagged with the native build version and POSTed as JSON to the
 * diagnostics endpoint. All POSTs are fire-and-forget on a background thread;
 * this function never throws and failures are only logged.
 */
object AfDiag {
    private const val NATIVE_VER = "native-af-20260910a"
    private const val TAG = "AfDiag"
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun log(line: String) {
        val endpoint = "https://diag.example/api/diag"
        if (endpoint.isEmpty() || line.isBlank()) return
        // Only the first 1000 characters are kept before the prefix is added, so a 1500-character
        // line sends 1000 characters plus the version tag.
        val payloadLine = "[v$NATIVE_VER] ${line.take(1000)}"
        executor.execute {
            try {
                val body = JSONObject().apply {
                    put("pkg", "native-af")
                    put("packageName", "com.example.app")
                    put("channelNumber", "")
                    put("appToken", "com.example.app")
                    put("adToken", "com.example.app")
                    put("bridgeVer", NATIVE_VER)
                    // This is read when the task runs, not when log was called.
                    put("adid", AfSession.afUid)
                    put("url", "native")
                    put("t", System.currentTimeMillis())
                    put("lines", JSONArray().put(payloadLine))
                }.toString()
                val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                }
                try {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Reading the response code makes the request complete; the response body is
                    // ignored.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "diag post failed: ${e.message}")
            }
        }
    }
}
