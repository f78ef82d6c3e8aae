/*
 * Exposes a JavaScript interface that forwards page events to AfEventMapper.trackFromH5 on the
 * main thread, returns the Android ID and the id held by AfSession, and opens links in external
 * apps. sendEventCustom drops repeats of the same signature within eight seconds using the shared
 * recentEvents map, and postMessage uses the same path. prefetchUid refreshes the AfSession id and
 * then updates it from AppsFlyerLib on a short-lived worker thread.
 */
package com.dorrivex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import com.appsflyer.AppsFlyerLib
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/** `jsBridge` JS 接口：上报 AppsFlyer 事件、设备标识与外链打开 */
class AfNativeBridge(private val context: Context) {

    /**
     * Null until a non-blank Android ID is read; after that getMyDeviceId returns it without
     * querying Settings.
     */
    private val deviceIdCache = AtomicReference<String?>(null)

    /** 同一 key|value 前 80 字符在 8 秒内只上报一次 */
    @JavascriptInterface
    fun sendEventCustom(key: String, value: String) {
        val interval = 8_000L
        // Built from the trimmed key and the first 80 value characters, so values that differ only
        // after character 80 count as duplicates.
        val sig = "${key.trim()}|${value.take(80)}"
        val now = System.currentTimeMillis()
        // A duplicate returns before anything is posted; an accepted event records its time first.
        synchronized(recentEvents) {
            val prev = recentEvents[sig]
            // Example: accepted at t=0, a repeat at 7999 ms is dropped without updating the stored
            // time, and one at 8000 ms passes and resets it.
            if (prev != null && now - prev < interval) return
            recentEvents[sig] = now
        }
        // packageName and channelNumber are used only in the failure diagnostic.
        Handler(Looper.getMainLooper()).post {
            val app = context.applicationContext
            val packageName = "com.khtybugazu109.com"
            val channelNumber = "-"
            val res = AfEventMapper.trackFromH5(app, key, value)
            Log.i(TAG, "sendEventCustom key=$key -> ${res.message}")
            // Only failed tracking goes to AfDiag, with the value cut to 240 characters.
            if (!res.success) {
                AfDiag.log("native track key=$key ok=false msg=${res.message} pkg=$packageName ch=$channelNumber val=${value.take(240)}")
            }
        }
    }

    /** 名称 + 数据，按事件上报 */
    @JavascriptInterface
    fun postMessage(name: String, data: String?) {
        Log.i(TAG, "jsBridge.postMessage name=$name")
        // Null data becomes an empty string, so its signature is the trimmed name followed by "|".
        sendEventCustom(name, data.orEmpty())
    }

    /**
     * 设备 ID：Settings.Secure 的 android_id，非空时缓存。
     */
    @JavascriptInterface
    fun getMyDeviceId(): String {
        deviceIdCache.get()?.takeIf { it.isNotBlank() }?.let { return it }
        val id = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        )?.trim().orEmpty()
        if (id.isNotBlank()) {
            deviceIdCache.set(id)
        }
        return id
    }

    @JavascriptInterface
    fun getAFId(): String {
        val af = AfSession.afUid
        // refreshUid runs only when the stored id is blank.
        if (af.isNotBlank()) return af
        return AfSession.refreshUid(context)
    }

    /** 与 [getAFId] 相同 */
    @JavascriptInterface
    fun getAdid(): String = getAFId()

    /** 用外部应用打开链接 */
    @JavascriptInterface
    fun openURL(url: String) {
        // Blank URLs are ignored, and a failure to start an activity is logged, not thrown back to
        // the page.
        if (url.isBlank()) return
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
            Log.e(TAG, "openURL failed", e)
        }
    }

    /** 同 [openURL] */
    @JavascriptInterface
    fun openAppBrowser(url: String) {
        openURL(url)
    }

    /**
     * Maps each signature to the time it was last accepted; it is read and written only under its
     * own lock.
     */
    private val recentEvents = HashMap<String, Long>()

    companion object {
        private const val TAG = "AfNative"
    }

    fun prefetchUid() {
        // A new executor is created per call; shutting it down right after submitting lets the
        // queued task finish before the thread exits.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            AfSession.refreshUid(context)
            try {
                // Read after refreshUid; a non-null UID is passed to updateUid and exceptions are
                // swallowed.
                val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context.applicationContext)
                if (uid != null) {
                    AfSession.updateUid(uid)
                }
            } catch (_: Exception) {
            }
        }
        executor.shutdown()
    }
}
