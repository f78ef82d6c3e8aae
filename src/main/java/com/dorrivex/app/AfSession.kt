/*
 * Holds the AppsFlyer UID as process-wide state and notifies registered callbacks on the main
 * thread when it changes. refreshUid pulls the UID from the SDK and routes it through updateUid,
 * which ignores blank or unchanged values before storing and broadcasting. Listeners added later
 * receive the current UID at once. urlHasAdid and appendAdid check and rewrite URLs so they carry
 * the UID as both adid and appsflyer_id.
 */
package com.dorrivex.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.appsflyer.AppsFlyerLib
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * AppsFlyer 会话：负责 AF UID 缓存、监听通知与 adid 串联。
 */
object AfSession {

    private const val TAG = "AfSession"

    /**
     * Readable and writable from any thread; it starts empty, so afUid returns an empty string
     * until a UID is stored.
     */
    private val uidRef = AtomicReference("")
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    val afUid: String get() = uidRef.get().orEmpty().trim()

    fun addUidListener(listener: (String) -> Unit) {
        listeners.add(listener)
        val uid = afUid
        // A listener registered after the UID is known is called once right away, posted to the
        // main thread like later updates.
        if (uid.isNotEmpty()) main.post { listener(uid) }
    }

    fun removeUidListener(listener: (String) -> Unit) {
        listeners.remove(listener)
    }

    fun updateUid(uid: String?) {
        val normalized = uid?.trim().orEmpty()
        if (normalized.isEmpty()) return
        val previous = uidRef.get().orEmpty()
        // Skipping an identical UID means listeners fire only on a real change, not on every
        // refresh.
        if (previous == normalized) return
        uidRef.set(normalized)
        Log.i(TAG, "uid updated len=${normalized.length}")
        main.post {
            for (listener in listeners) {
                // Each call is guarded so that one throwing listener cannot stop the rest from
                // receiving the UID.
                try {
                    listener(normalized)
                } catch (e: Exception) {
                    Log.w(TAG, "uid listener failed", e)
                }
            }
        }
    }

    /** 从 SDK 拉取 UID。 */
    fun refreshUid(context: Context): String {
        return try {
            val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context.applicationContext)?.trim().orEmpty()
            if (uid.isNotEmpty()) updateUid(uid)
            afUid
        } catch (e: Exception) {
            Log.w(TAG, "refreshUid failed", e)
            afUid
        }
    }

    fun urlHasAdid(url: String): Boolean {
        if (url.isBlank()) return false
        return try {
            val uri = Uri.parse(url)
            !uri.getQueryParameter("adid").isNullOrBlank() ||
                !uri.getQueryParameter("appsflyer_id").isNullOrBlank()
        } catch (_: Exception) {
            url.contains("adid=", ignoreCase = true) || url.contains("appsflyer_id=", ignoreCase = true)
        }
    }

    /**
     * 将 AF UID 写入最终 URL（adid + appsflyer_id），不改变原有域名与其他参数。
     */
    fun appendAdid(url: String, uid: String = afUid): String {
        val trimmedUid = uid.trim()
        // about: and data: URLs, and a blank URL or UID, are returned untouched.
        if (url.isBlank() || trimmedUid.isEmpty() || url.startsWith("about:", ignoreCase = true) || url.startsWith("data:", ignoreCase = true)) {
            return url
        }
        return try {
            val uri = Uri.parse(url)
            // Rebuilds the query without old adid or appsflyer_id keys in any case, keeping
            // repeated values of other keys; e.g. ?a=1&adid=old with UID U becomes
            // ?a=1&adid=U&appsflyer_id=U.
            val builder = uri.buildUpon().clearQuery()
            for (key in uri.queryParameterNames) {
                if (key.equals("adid", true) || key.equals("appsflyer_id", true)) continue
                uri.getQueryParameters(key).forEach { value ->
                    builder.appendQueryParameter(key, value)
                }
            }
            builder.appendQueryParameter("adid", trimmedUid)
            builder.appendQueryParameter("appsflyer_id", trimmedUid)
            builder.build().toString()
        } catch (_: Exception) {
            // Unlike the main path, this fallback only appends a key whose name is absent, so
            // existing values are kept rather than replaced.
            var out = url
            if (!out.contains("adid=", ignoreCase = true)) {
                val sep = if (out.contains('?')) "&" else "?"
                out = "${out}${sep}adid=${Uri.encode(trimmedUid)}"
            }
            if (!out.contains("appsflyer_id=", ignoreCase = true)) {
                val sep = if (out.contains('?')) "&" else "?"
                out = "${out}${sep}appsflyer_id=${Uri.encode(trimmedUid)}"
            }
            out
        }
    }
}
