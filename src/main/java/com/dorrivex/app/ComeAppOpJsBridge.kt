/*
 * Exposes native functions to a WebView page through @JavascriptInterface methods: device and app
 * info, a persistent device identifier, a prefixed key-value store, screen orientation, safe-area
 * insets, saving images to the gallery and sharing text or images. All stored values live in one
 * private SharedPreferences file, written with synchronous commit. Bridge calls arrive off the
 * main thread, so work that touches the Activity or starts a share is posted to the main-looper
 * Handler. Downloads and image decoding run on a single-thread executor. Every image input goes
 * through loadImageBytes, whose bytes and MIME type then choose the file extension and MediaStore
 * type.
 */
package com.dorrivex.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The context is used as given for resources and for starting activities; only setOrientation and
 * getInsets need it to be an Activity, and otherwise they do nothing or report zero insets.
 */
class ComeAppOpJsBridge(private val context: Context) {

    /**
     * Opened from the application context on first use; the same file backs both the device id and
     * the kv_ entries.
     */
    private val prefs by lazy {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
    /**
     * One worker thread, so queued image downloads and saves run one after another in the order
     * they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Used to move UI work and activity starts onto the main thread, since bridge methods are not
     * called there.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Returns a JSON string with appId, appName, appVersion, model, deviceBrand, systemName and
     * systemVersion. Any field the system reports as null becomes an empty string, and if building
     * fails entirely the same keys come back empty with systemName still Android.
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        return try {
            val app = context.applicationContext
            val pm = app.packageManager
            val pkg = app.packageName
            val info = pm.getApplicationInfo(pkg, 0)
            val appName = pm.getApplicationLabel(info)?.toString().orEmpty()
            // A failing package lookup only blanks appVersion instead of failing the whole call.
            val pInfo = try {
                // API 33 and later take the PackageInfoFlags overload; older releases use the
                // int-flag one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
                } else {
                    pm.getPackageInfo(pkg, 0)
                }
            } catch (_: Exception) {
                null
            }
            JSONObject()
                .put("appId", pkg)
                .put("appName", appName)
                .put("appVersion", pInfo?.versionName ?: "")
                .put("model", Build.MODEL ?: "")
                .put("deviceBrand", Build.BRAND ?: "")
                .put("systemName", "Android")
                .put("systemVersion", Build.VERSION.RELEASE ?: "")
                .toString()
        } catch (e: Exception) {
            Log.w(TAG, "getDeviceInfo failed", e)
            "{\"appId\":\"\",\"appName\":\"\",\"appVersion\":\"\",\"model\":\"\",\"deviceBrand\":\"\",\"systemName\":\"Android\",\"systemVersion\":\"\"}"
        }
    }

    /**
     * Returns the stored id when there is one. Otherwise it takes ANDROID_ID, or a random UUID
     * when that is blank or equals the one fixed value rejected below, stores it and returns it,
     * so later calls get the same string even if ANDROID_ID changes.
     */
    @JavascriptInterface
    fun getDeviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)?.trim()
        if (!existing.isNullOrEmpty()) return existing
        val raw = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.trim().orEmpty()
        val finalId = if (raw.isNotBlank() && raw != "9774d56d682e549c") {
            raw
        } else {
            UUID.randomUUID().toString()
        }
        // commit writes synchronously, so the id is on disk before it is returned.
        prefs.edit().putString(KEY_DEVICE_ID, finalId).commit()
        return finalId
    }

    /**
     * Blank input is ignored; any other text is parsed and handed to ACTION_VIEW, and a missing
     * handler or bad URI is only logged.
     */
    @JavascriptInterface
    fun openUrlInBrowser(url: String) {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return
        try {
            val uri = Uri.parse(trimmed)
            // NEW_TASK lets this start from a context that is not an Activity.
            val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "openUrlInBrowser failed", e)
        }
    }

    /**
     * Keys are trimmed and prefixed with kv_, so " a " and "a" hit the same entry and a page key
     * can never equal device_id; a null value is stored as an empty string.
     */
    @JavascriptInterface
    fun setStorage(key: String, data: String?) {
        val k = key.trim()
        if (k.isEmpty()) return
        prefs.edit().putString(storageKey(k), data.orEmpty()).commit()
    }

    /**
     * A missing key and a stored empty string both return "", so the page cannot tell them apart.
     */
    @JavascriptInterface
    fun getStorage(key: String): String {
        val k = key.trim()
        if (k.isEmpty()) return ""
        return prefs.getString(storageKey(k), "").orEmpty()
    }

    /**
     * Blank keys are ignored, the same as in setStorage.
     */
    @JavascriptInterface
    fun removeStorage(key: String) {
        val k = key.trim()
        if (k.isEmpty()) return
        prefs.edit().remove(storageKey(k)).commit()
    }

    /**
     * Returns AfSession.afUid when it is not blank, otherwise whatever
     * AfSession.refreshUid(context) returns. The three methods below only forward here, so the
     * page can call any of these names.
     */
    @JavascriptInterface
    fun getAFId(): String = AfSession.afUid.ifBlank { AfSession.refreshUid(context) }

    /** Alias for [getAFId]. */
    @JavascriptInterface
    fun getAppsFlyerId(): String = getAFId()

    /** Same identifier as [getAFId]. */
    @JavascriptInterface
    fun getAdid(): String = getAFId()

    /** Lowercase alias for [getAFId]. */
    @JavascriptInterface
    fun getAfId(): String = getAFId()

    /**
     * "0" locks portrait, "1" sensor landscape and "-1" clears the request; any other value,
     * including null, changes nothing. A context that is not an Activity returns before anything
     * is posted.
     */
    @JavascriptInterface
    fun setOrientation(type: String?) {
        val activity = context as? Activity ?: return
        val t = type.orEmpty().trim()
        // requestedOrientation is set on the main thread; an unknown value leaves the posted block
        // early.
        main.post {
            try {
                val ori = when (t) {
                    "0" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    "1" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    "-1" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    else -> return@post
                }
                activity.requestedOrientation = ori
            } catch (e: Exception) {
                Log.w(TAG, "setOrientation failed", e)
            }
        }
    }

    /**
     * Returns the top and bottom safe areas in dp as JSON. Example: a 96 px status bar at density
     * 3.0 gives topSafe 32, and a 130 px navigation bar at 2.75 gives round(47.27) = 47.
     */
    @JavascriptInterface
    fun getInsets(): String {
        return try {
            val activity = context as? Activity
            // Clamped to 0.1 so a zero density can never divide by zero.
            val density = context.resources.displayMetrics.density.coerceAtLeast(0.1f)
            var topPx = 0
            var bottomPx = 0
            if (activity != null) {
                val window = activity.window
                val decor = window?.decorView
                // API 30 and later take status bar and display cutout together for the top and the
                // navigation bar for the bottom; older releases use the system window insets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && decor != null) {
                    val root = decor.rootWindowInsets
                    if (root != null) {
                        val statusCutout = root.getInsets(
                            WindowInsets.Type.statusBars() or
                                WindowInsets.Type.displayCutout()
                        )
                        val nav = root.getInsets(WindowInsets.Type.navigationBars())
                        topPx = statusCutout.top
                        bottomPx = nav.bottom
                    }
                } else if (decor != null) {
                    @Suppress("DEPRECATION")
                    val root = decor.rootWindowInsets
                    if (root != null) {
                        @Suppress("DEPRECATION")
                        topPx = root.systemWindowInsetTop
                        @Suppress("DEPRECATION")
                        bottomPx = root.systemWindowInsetBottom
                    }
                }
                // When insets are not attached yet or report 0, the top falls back to the platform
                // status_bar_height dimension; the bottom has no fallback.
                if (topPx <= 0) {
                    val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
                    if (resId > 0) {
                        topPx = context.resources.getDimensionPixelSize(resId)
                    }
                }
            }
            JSONObject()
                .put("topSafe", Math.round(topPx / density))
                .put("bottomSafe", Math.round(bottomPx / density))
                .toString()
        } catch (e: Exception) {
            Log.w(TAG, "getInsets failed", e)
            "{\"topSafe\":0,\"bottomSafe\":0}"
        }
    }

    /**
     * data URL, http(s) URL, or raw base64 image string → save to Pictures (MediaStore).
     */
    @JavascriptInterface
    fun saveImage(data: String?) {
        // Returns at once. Decoding, any download and the MediaStore write run on io, and every
        // failure, including bad base64 in a data URL, is only logged, so the page gets no result.
        val raw = data?.trim().orEmpty()
        if (raw.isEmpty()) return
        io.execute {
            try {
                // Null means the input gave no usable image, and nothing is saved.
                val payload = loadImageBytes(raw) ?: return@execute
                saveBytesToGallery(payload.first, payload.second)
            } catch (e: Exception) {
                Log.w(TAG, "saveImage failed", e)
            }
        }
    }

    /**
     * Both overloads return true once the work is queued, not when sharing succeeds.
     */
    @JavascriptInterface
    fun share(): Boolean = shareInternal("")

    @JavascriptInterface
    fun share(payload: String?): Boolean {
        val raw = payload?.trim().orEmpty()
        return shareInternal(raw)
    }

    private fun shareInternal(raw: String): Boolean {
        try {
            // Only text starting with { is parsed; other text acts as an empty object, and
            // malformed JSON throws into the catch that returns false.
            val obj = if (raw.startsWith("{")) JSONObject(raw) else JSONObject()
            val title = obj.optString("title").trim()
            val description = obj.optString("description").trim()
            val link = obj.optString("link").trim()
            val imageUrl = obj.optString("imageUrl").trim()
            // type defaults to system, which later means a chooser is shown.
            val type = obj.optString("type").trim().lowercase(Locale.ROOT).ifBlank { "system" }

            // Joins the non-empty title, description and link with newlines, e.g. title "Hi" and
            // link "x" give "Hi\nx".
            val text = buildString {
                if (title.isNotEmpty()) append(title)
                if (description.isNotEmpty()) {
                    if (isNotEmpty()) append('\n')
                    append(description)
                }
                if (link.isNotEmpty()) {
                    if (isNotEmpty()) append('\n')
                    append(link)
                }
            }

            // With nothing to share, a chooser with empty text still opens.
            if (text.isBlank() && imageUrl.isBlank()) {
                main.post {
                    try {
                        val share = Intent(Intent.ACTION_SEND).apply {
                            this.type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "")
                        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(
                            Intent.createChooser(share, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "share empty failed", e)
                    }
                }
                return true
            }

            // Loading may use the network, so it runs on io and startShare is posted back to main;
            // when loading fails or throws, the share still goes ahead with text only.
            if (imageUrl.isNotBlank()) {
                io.execute {
                    try {
                        val payload = loadImageBytes(imageUrl)
                        main.post {
                            if (payload != null) {
                                startShare(title, text, type, payload.first, payload.second)
                            } else {
                                startShare(title, text, type, null, null)
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "share image prep failed", e)
                        main.post { startShare(title, text, type, null, null) }
                    }
                }
                return true
            }

            // Text-only share with no image to load.
            main.post { startShare(title, text, type, null, null) }
            return true
        } catch (e: Exception) {
            Log.w(TAG, "share parse failed", e)
            return false
        }
    }

    /**
     * Builds one ACTION_SEND intent. With image bytes that can be written to MediaStore, it sends
     * the content uri with the given MIME (png when null) plus read permission; otherwise it sends
     * plain text. A non-blank title also becomes EXTRA_SUBJECT and the chooser title.
     */
    private fun startShare(
        title: String,
        text: String,
        type: String,
        imageBytes: ByteArray?,
        mime: String?
    ) {
        try {
            val chooserTitle = if (title.isNotBlank()) title else "Share"
            val baseIntent = Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            if (imageBytes != null && imageBytes.isNotEmpty()) {
                val uri = writeShareCache(imageBytes, mime ?: "image/png")
                if (uri != null) {
                    baseIntent.type = mime ?: "image/png"
                    baseIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    baseIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (text.isNotBlank()) {
                        baseIntent.putExtra(Intent.EXTRA_TEXT, text)
                    }
                } else {
                    baseIntent.type = "text/plain"
                    if (text.isNotBlank()) {
                        baseIntent.putExtra(Intent.EXTRA_TEXT, text)
                    }
                }
            } else {
                baseIntent.type = "text/plain"
                if (text.isNotBlank()) {
                    baseIntent.putExtra(Intent.EXTRA_TEXT, text)
                }
            }

            if (title.isNotBlank()) {
                baseIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            }

            // The three listed types pin the intent to a fixed package; any other type that is not
            // system starts the intent directly, with no package set.
            when (type) {
                "telegram" -> baseIntent.setPackage("org.telegram.messenger")
                "facebook" -> baseIntent.setPackage("com.facebook.katana")
                "whatsapp" -> baseIntent.setPackage("com.whatsapp")
            }

            try {
                // Any non-empty type other than system skips the chooser.
                if (type != "system" && type.isNotEmpty()) {
                    context.startActivity(baseIntent)
                } else {
                    context.startActivity(
                        Intent.createChooser(baseIntent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            } catch (_: ActivityNotFoundException) {
                // If the pinned app is missing, the package is cleared and a chooser opens
                // instead.
                baseIntent.setPackage(null)
                context.startActivity(
                    Intent.createChooser(baseIntent, chooserTitle)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "startShare failed", e)
        }
    }

    /**
     * Writes the bytes as a new gallery image under Pictures/WebViewApp and returns its content
     * uri, or null on any failure, which makes startShare fall back to text.
     */
    private fun writeShareCache(bytes: ByteArray, mime: String): Uri? {
        return try {
            val ext = when (mime) {
                "image/jpeg" -> ".jpg"
                "image/webp" -> ".webp"
                "image/gif" -> ".gif"
                "image/bmp" -> ".bmp"
                else -> ".png"
            }
            val name = "share_${System.currentTimeMillis()}$ext"
            val resolver = context.applicationContext.contentResolver
            // From Q on, the row is inserted with IS_PENDING 1, filled, then set to 0 so other
            // apps only see a complete file. Older releases write the file directly and register
            // its path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/WebViewApp")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                // A null insert returns null, so the share goes without an image.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
                writePendingImage(resolver, uri, bytes)
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                uri
            } else {
                @Suppress("DEPRECATION")
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    ),
                    "WebViewApp"
                )
                dir.mkdirs()
                val file = File(dir, name)
                file.outputStream().use { it.write(bytes) }
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DATA, file.absolutePath)
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                }
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            }
        } catch (e: Exception) {
            Log.w(TAG, "writeShareCache failed", e)
            null
        }
    }

    /**
     * Tries three forms in order: a data:image URL, an http(s) URL, then bare base64. Returns the
     * bytes with a MIME type, or null when no usable image results. Bad base64 in a data URL and
     * network errors throw to the caller; bare base64 failures are caught here.
     */
    private fun loadImageBytes(raw: String): Pair<ByteArray, String>? {
        if (raw.startsWith("data:image/", ignoreCase = true)) {
            val comma = raw.indexOf(',')
            // No comma means there is no payload to decode.
            if (comma <= 0) return null
            val header = raw.substring(0, comma)
            val b64 = raw.substring(comma + 1)
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            if (bytes.isEmpty()) return null
            // The MIME comes from the header text, not the bytes; e.g. data:image/jpg;base64,...
            // becomes image/jpeg, and unlisted types such as svg are labelled image/png.
            val mime = when {
                header.contains("image/jpeg") || header.contains("image/jpg") -> "image/jpeg"
                header.contains("image/webp") -> "image/webp"
                header.contains("image/gif") -> "image/gif"
                header.contains("image/bmp") -> "image/bmp"
                else -> "image/png"
            }
            return bytes to mime
        }
        // Only 2xx responses with a non-empty body are accepted, with a 15 s connect and 20 s read
        // timeout; the connection is disconnected on every path once the try is entered.
        if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) {
            val url = URL(raw)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = true
            }
            return try {
                val code = conn.responseCode
                if (code !in 200..299) return null
                val bytes = conn.inputStream.use { it.readBytes() }
                if (bytes.isEmpty()) null else {
                    val mime = guessMime(raw, conn.contentType, bytes)
                    if (mime.startsWith("image/")) bytes to mime else null
                }
            } finally {
                conn.disconnect()
            }
        }
        // Anything else is tried as base64. The bounds-only decode reads the image header for its
        // type without allocating pixels, and bytes it cannot recognise still return, labelled
        // image/png.
        return try {
            val bytes = Base64.decode(raw, Base64.DEFAULT)
            if (bytes.isEmpty()) null else {
                val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
                val mime = opt.outMimeType?.takeIf { it.startsWith("image/") } ?: "image/png"
                bytes to mime
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Checks Content-Type with its parameters dropped (e.g. "image/JPEG; charset=x" gives
     * image/jpeg), then extension substrings anywhere in the URL, then the bytes' header, where
     * only five types are accepted and anything else becomes image/png; so the result always
     * starts with image/.
     */
    private fun guessMime(url: String, contentType: String?, bytes: ByteArray): String {
        val fromHeader = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (fromHeader.startsWith("image/")) return fromHeader
        val lower = url.lowercase(Locale.ROOT)
        when {
            lower.contains(".jpg") || lower.contains(".jpeg") -> return "image/jpeg"
            lower.contains(".webp") -> return "image/webp"
            lower.contains(".gif") -> return "image/gif"
            lower.contains(".bmp") -> return "image/bmp"
            lower.contains(".png") -> return "image/png"
        }
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
        return opt.outMimeType?.takeIf { it in listOf("image/png", "image/jpeg", "image/webp", "image/gif", "image/bmp") }
            ?: "image/png"
    }

    /**
     * Same MediaStore steps as writeShareCache but with a come_ file name, no returned uri, and
     * exceptions left for saveImage's catch.
     */
    private fun saveBytesToGallery(bytes: ByteArray, mime: String) {
        if (bytes.isEmpty()) return
        val ext = when (mime) {
            "image/jpeg" -> ".jpg"
            "image/webp" -> ".webp"
            "image/gif" -> ".gif"
            "image/bmp" -> ".bmp"
            else -> ".png"
        }
        val name = "come_${System.currentTimeMillis()}$ext"
        val resolver = context.applicationContext.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/WebViewApp")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A null insert returns before the success log.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
            writePendingImage(resolver, uri, bytes)
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } else {
            @Suppress("DEPRECATION")
            val dir = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                ),
                "WebViewApp"
            )
            dir.mkdirs()
            val file = File(dir, name)
            file.outputStream().use { it.write(bytes) }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DATA, file.absolutePath)
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
            }
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }
        Log.i(TAG, "saveImage ok name=$name")
    }

    private fun storageKey(key: String): String = "kv_$key"

    companion object {
        private const val TAG = "ComeAppOpJSB"
        private const val PREFS = "come_app_op_jsb"
        private const val KEY_DEVICE_ID = "device_id"

        /** Writes [bytes] to a pending gallery row, and deletes the row when the write fails. */
        fun writePendingImage(resolver: ContentResolver, uri: Uri, bytes: ByteArray) {
            try {
                // A null stream counts as a failure, so the pending row is deleted too; the
                // exception is rethrown so callers stop before clearing IS_PENDING.
                resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IllegalStateException("open fail")
            } catch (e: Exception) {
                resolver.delete(uri, null, null)
                throw e
            }
        }
    }
}
