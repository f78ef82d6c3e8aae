/*
 * Exposes methods to a WebView's JavaScript for device identifiers, for opening links in another
 * app and for saving a Base64 share image to the gallery, plus a static helper that requests the
 * notification permission. gaidCache is filled either by prefetchGaid on the single-thread io
 * executor or lazily by gaId on the calling thread, and later reads return the cached value. Image
 * saving checks the string on the caller's thread, then decodes and writes it on io, posting
 * status toasts through the main-thread handler.
 */
package com.dorrivex.app

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * H5 注入接口：提供设备标识、外链打开、分享图保存与通知权限
 */
class AfH5InjectBridge(private val context: Context) {
    /**
     * Starts empty and only ever receives a non-blank advertising ID, so a failed lookup leaves it
     * empty and the next gaId call tries again.
     */
    private val gaidCache = AtomicReference("")
    /**
     * Single worker thread, so advertising-ID prefetches and image saves run one at a time in the
     * order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Toasts go through this handler because bridge methods run on the WebView's bridge thread and
     * io tasks run on the worker thread.
     */
    private val main = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "AfH5Inject"

        /** Android 13+ 通知权限 */
        fun requestNotificationPermission(activity: Activity) {
            // Below API 33 posting notifications needs no runtime permission, so nothing is
            // requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            try {
                if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // The activity receives 1001 as the request code in
                    // onRequestPermissionsResult.
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        1001,
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "requestNotificationPermission failed", e)
            }
        }
    }

    /**
     * Runs the blocking advertising-ID lookup on io and keeps a non-blank result, so a later gaId
     * call can return it without a lookup; failures are only logged.
     */
    fun prefetchGaid() {
        io.execute {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
                val gaid = adInfo.id?.trim().orEmpty()
                if (gaid.isNotBlank()) gaidCache.set(gaid)
            } catch (e: Exception) {
                Log.w(TAG, "prefetchGaid failed", e)
            }
        }
    }

    @JavascriptInterface
    fun appType(): Int = 3

    /** 返回 Android ID */
    @JavascriptInterface
    fun appDeviceId(): String {
        // Yields an empty string, never null, when the setting is absent.
        return Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)?.trim().orEmpty()
    }

    @JavascriptInterface
    fun adId(): String {
        // refreshUid is called only when the stored value is blank, and its return value goes
        // straight to the page.
        val af = AfSession.afUid
        return af.ifBlank {
            AfSession.refreshUid(context)
        }
    }

    @JavascriptInterface
    fun gaId(): String {
        var gaid = gaidCache.get().orEmpty()
        if (gaid.isNotBlank()) return gaid
        // On a cache miss the lookup runs synchronously on the calling thread; a null or blank id
        // or an exception returns an empty string and leaves the cache unset.
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            gaid = adInfo.id?.trim().orEmpty()
            if (gaid.isNotBlank()) gaidCache.set(gaid)
        } catch (e: Exception) {
            Log.w(TAG, "gaId failed", e)
        }
        return gaid
    }

    @JavascriptInterface
    fun openShareUrl(url: String?) {
        // Null or whitespace-only input is dropped silently.
        val u = url?.trim().orEmpty()
        if (u.isEmpty()) return
        try {
            // NEW_TASK is needed because context need not be an Activity; if no app can handle the
            // URI, the exception is only logged.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
            Log.w(TAG, "openShareUrl failed", e)
        }
    }

    /**
     * 分享图：将 Base64 图片保存到相册 DCIM。
     */
    @JavascriptInterface
    fun saveShareImage(base64Image: String?) {
        val raw = base64Image?.trim().orEmpty()
        if (raw.isEmpty()) return
        // Accepts a string containing "base64," or starting with "data:image/", ignoring case; a
        // bare Base64 string with neither marker is rejected here.
        if (!raw.contains("base64,", true) && !raw.startsWith("data:image/", true)) {
            Log.w(TAG, "saveShareImage skip invalid")
            return
        }
        main.post {
            try {
                Toast.makeText(context, "保存中…", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
            }
        }
        io.execute {
            try {
                // Drops everything up to the first comma: for "data:image/png;base64,AAAA" the
                // comma is at index 21 and b64 becomes "AAAA".
                val comma = raw.indexOf(',')
                val b64 = if (comma > 0) raw.substring(comma + 1) else raw
                // Malformed Base64 throws IllegalArgumentException, which ends in the failure
                // branch below.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                if (bytes.isEmpty()) throw IllegalArgumentException("empty image")
                val fileName = "share_${System.currentTimeMillis()}.jpg"
                val resolver = context.applicationContext.contentResolver
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM")
                        // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are
                        // written and the flag is cleared below.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: throw IllegalStateException("insert fail")
                    ComeAppOpJsBridge.writePendingImage(resolver, uri, bytes)
                    // Clears the insert values so the update changes only IS_PENDING.
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                } else {
                    @Suppress("DEPRECATION")
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    // The mkdirs result is ignored; if the folder cannot be created, opening the
                    // output stream throws into the failure branch.
                    dir.mkdirs()
                    val file = File(dir, fileName)
                    FileOutputStream(file).use { it.write(bytes) }
                    // Asks the media scanner to index the new file so it appears in the gallery.
                    @Suppress("DEPRECATION")
                    context.sendBroadcast(
                        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)),
                    )
                }
                // Shown only after the MediaStore update or the file write has completed.
                main.post {
                    try {
                        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
                    } catch (_: Exception) {
                    }
                }
            } catch (e: Exception) {
                // Any failure from decoding through writing ends here, where it is logged and a
                // failure toast is shown, with no retry.
                Log.w(TAG, "saveShareImage failed", e)
                main.post {
                    try {
                        Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show()
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }
}
