/*
 * Starts MainActivity under Robolectric with the shipped settings and drives each feature through
 * the interface objects registered on its WebView. Helpers launch the activity and clear intents
 * it already started, parse query strings, and fetch a bridge by name. Others pump the main looper
 * until background work finishes and run a local HTTP server that queues requests. Results are
 * read from Robolectric shadows, the log tags, the content resolver and the server queue.
 * routeDiagnosticsTo installs a JVM-wide URL handler once, so it affects every later https
 * connection in the process.
 */
package com.dorrivex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Each job of the app, started from MainActivity and called through the bridge it registered, as the page would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each read removes the next started intent, so two reads in a row return two different
     * intents, or null once none are left.
     */
    private val started get() = shadowOf(app).nextStartedActivity
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun launch(intent: Intent? = null): Activity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            .also { shadowOf(app).clearNextStartedActivities() }

    private fun queryOf(url: String): Map<String, String?> =
        Uri.parse(url).let { uri -> uri.queryParameterNames.associateWith { uri.getQueryParameter(it) } }

    private fun webViewOf(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private inline fun <reified T> bridge(activity: Activity, name: String): T =
        shadowOf(webViewOf(activity)).getJavascriptInterface(name) as T

    /** Runs the main looper until [done], while background threads work. */
    private fun idleUntil(done: () -> Boolean) {
        // Runs at most 250 rounds with a 20 ms sleep, about five seconds in total, before the
        // final check fails the test.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    /** A server on this machine that queues each request as "METHOD path?query body". */
    private fun startServer(port: Int = 0): Pair<Int, LinkedBlockingQueue<String>> {
        val requests = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, which is returned to the caller; a backlog of 0
        // uses the system default.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests.add("${exchange.requestMethod} ${exchange.requestURI} $body".trim())
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        http.start()
        server = http
        return http.address.port to requests
    }

    private fun uidOfThisInstall(): String {
        // The id is read first, so the wait below compares AfSession with the same value the SDK
        // keeps for this install.
        val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(app)!!
        idleUntil { AfSession.afUid == uid }
        return uid
    }

    @Test
    fun startOpensTheGuideOnceThenTheChannelLinkWithTheAdid() {
        val first = launch()
        val webView = webViewOf(first)
        for (name in listOf("Android", "jsBridge", "h5at", "TianchengAndroid", "AfH5Inject", "ComeAppOp")) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name))
        }
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.contains("/AppShellVer:1.0.0 UUID/"))
        val guide = shadowOf(webView).lastLoadedUrl
        assertTrue(guide.startsWith("https://landing.example/guide?"))
        assertEquals(mapOf("package" to "com.khtybugazu109.com", "ch" to "100", "src" to "app"), queryOf(guide))
        // Finishing the guide page marks it done, so the second launch opens the channel link
        // instead.
        shadowOf(webView).webViewClient.onPageFinished(webView, guide)

        val uid = uidOfThisInstall()
        // A UID that arrives while the guide is shown does not reload the guide.
        assertEquals(guide, shadowOf(webView).lastLoadedUrl)
        val next = webViewOf(launch())
        // The channel's parameters keep their order, and adid and appsflyer_id are appended with
        // the same value.
        assertEquals("https://channel.example/?ch=100&src=app&adid=$uid&appsflyer_id=$uid", shadowOf(next).lastLoadedUrl)

        next.loadUrl("https://channel.example/next")
        // A later UID reloads the current page, which has no id yet, with both parameters added.
        AfSession.updateUid("uid-later")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://channel.example/next?adid=uid-later&appsflyer_id=uid-later", shadowOf(next).lastLoadedUrl)
    }

    @Test
    fun settingsReachThePage() {
        val page = bridge<JsBridge>(launch(), "Android")
        val config = JSONObject(page.getConfig())
        assertEquals("https://channel.example/?ch=100&src=app", page.getChannelLink())
        mapOf(
            "channelNumber" to page.getChannelNumber(), "channelLink" to page.getChannelLink(),
            "authToken" to page.getAuthToken(), "keyName" to page.getKeyName(), "key" to page.getKey(),
            "landingPageUrl" to page.getLandingPageUrl(), "apkLink" to page.getApkLink(), "fbPixel" to page.getFbPixel(),
        ).forEach { (field, value) -> assertEquals(field, config.getString(field), value) }
    }

    @Test
    fun attributionComesFromLaunchExtrasThenFromThePage() {
        // The launch extra is URL-safe Base64 without line wraps, and the page reads it back
        // decoded under postParam.
        val value = Base64.encodeToString("click=42".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        val intent = Intent(app, MainActivity::class.java).putExtra("key", "w2a").putExtra("value", value)
        val page = bridge<JsBridge>(launch(intent), "Android")
        assertEquals("""{"postParam":"click=42"}""", page.getVisitorInfo())
        // A second call replaces the stored value; this plain text comes through as is.
        W2aEventApi.handleSaveDataIntent(app, "w2a", "organic")
        assertEquals("""{"postParam":"organic"}""", page.getVisitorInfo())
        // A blank value is ignored, and a JSON value is returned exactly as saved, not wrapped in
        // postParam.
        page.saveW2aValue(" ")
        page.saveW2aValue("""{"fbclid":"f1"}""")
        assertEquals("""{"fbclid":"f1"}""", page.getVisitorInfo())
    }

    @Test
    fun guideQueryMergesTheChannelsAndKnowsItsPackage() {
        val config = AppConfig.load(app)
        val merged = W2aGuideHelper.mergeChannelQuery("https://c.example/?package=x&a=1&b=2", "https://g.example/?package=p&a=9")
        assertTrue(merged.startsWith("https://g.example/?"))
        // For shared names the guide URL's values win, channel-only names are added, and the
        // result keeps the guide URL's host and path.
        assertEquals(mapOf("package" to "p", "a" to "9", "b" to "2"), queryOf(merged))
        // A guide URL is recognised by its package parameter matching the configured package name.
        assertTrue(W2aGuideHelper.isGuideUrl("https://g.example/?package=com.khtybugazu109.com", config))
        assertFalse(W2aGuideHelper.isGuideUrl("https://g.example/?package=other", config))
    }

    @Test
    fun appsFlyerIdReachesThePageThroughEveryBridge() {
        val activity = launch()
        val uid = uidOfThisInstall()
        val af = bridge<AfNativeBridge>(activity, "jsBridge")
        val op = bridge<ComeAppOpJsBridge>(activity, "ComeAppOp")
        val ids = listOf(af.getAFId(), af.getAdid(), bridge<AfH5InjectBridge>(activity, "AfH5Inject").adId(),
            op.getAFId(), op.getAppsFlyerId(), op.getAdid(), op.getAfId())
        // All seven getters across the three bridges return the same UID.
        assertEquals(List(ids.size) { uid }, ids)
    }

    @Test
    fun pageEventsReachAppsFlyerOnceIn8Seconds() {
        val activity = launch()
        val af = bridge<AfNativeBridge>(activity, "jsBridge")
        af.sendEventCustom("login", """{"method":"google"}""")
        af.postMessage("login", """{"method":"google"}""")
        af.postMessage("deposit", null)
        val h5at = bridge<H5atJsBridge>(activity, "h5at")
        // h5at takes a JSON envelope whose method names the action and whose params carry
        // eventToken and revenues. The malformed message that follows produces no event.
        h5at.postMessage("""{"method":"trackAfEvent","params":{"eventToken":"t9","revenues":{"amount":3}}}""")
        h5at.postMessage("{not json")
        shadowOf(Looper.getMainLooper()).idle()
        val events = ShadowLog.getLogsForTag("AppsFlyer").map { it.msg }
        // sendEventCustom and the first postMessage use the same event name within 8 seconds, so
        // login is logged only once. The null payload gives an empty value map.
        assertEquals(listOf("logEvent login {method=google}", "logEvent deposit {}", "logEvent t9 {af_revenue=3.0}"), events)
    }

    @Test
    fun eventTrackerReachesAppsFlyerFacebookAndAnalytics() {
        val tracker = bridge<TianchengAndroidBridge>(launch(), "TianchengAndroid")
        // The name with a space reaches the Facebook logger unchanged but becomes e_1st_buy for
        // Analytics. The blank-name call adds no Analytics or AppsFlyer event.
        tracker.eventTracker("1st buy", """{"amount":9,"currency":"USD"}""")
        tracker.eventTracker(" ", "{}")
        shadowOf(Looper.getMainLooper()).idle()
        val facebook = ShadowLog.getLogsForTag("AppEventsLogger").last().msg
        val analytics = ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg
        // The amount shows as 9.0, so the JSON number reaches both Bundles as a double.
        assertTrue(facebook, facebook.startsWith("logEvent 1st buy Bundle[") && facebook.contains("amount=9.0"))
        assertTrue(analytics, analytics.startsWith("logEvent e_1st_buy Bundle[") && analytics.contains("amount=9.0"))
        val appsFlyer = ShadowLog.getLogsForTag("AppsFlyer").single().msg
        assertTrue(appsFlyer, appsFlyer.contains("af_revenue=9.0") && appsFlyer.contains("af_currency=USD"))
    }

    @Test
    fun failedEventIsPostedToTheDiagnosticsEndpoint() {
        val (port, requests) = startServer()
        // Points the diagnostics host's https URLs at the local server before the activity starts
        // and sends anything.
        routeDiagnosticsTo(port)
        bridge<AfNativeBridge>(launch(), "jsBridge").sendEventCustom(" ", "{}")
        shadowOf(Looper.getMainLooper()).idle()
        val request = requests.poll(10, TimeUnit.SECONDS)!!
        assertTrue(request, request.startsWith("POST /api/diag {"))
        // Strips the method and path words to leave the JSON body. Its first line records the
        // failed native track with a blank key.
        val body = JSONObject(request.substringAfter(' ').substringAfter(' '))
        assertTrue(body.getJSONArray("lines").getString(0).contains("native track key=  ok=false"))
    }

    @Test
    fun deviceIdentifiersComeFromAndroidIdAndTheAdvertisingId() {
        // Sets ANDROID_ID, which every device-id getter and the user-agent suffix then use.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "aid-1")
        val activity = launch()
        val inject = bridge<AfH5InjectBridge>(activity, "AfH5Inject")
        val op = bridge<ComeAppOpJsBridge>(activity, "ComeAppOp")
        assertEquals("aid-1", bridge<AfNativeBridge>(activity, "jsBridge").getMyDeviceId())
        assertEquals("aid-1", inject.appDeviceId())
        assertEquals("aid-1", op.getDeviceId())
        assertEquals(3, inject.appType())
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).id, inject.gaId())
        assertTrue(webViewOf(activity).settings.userAgentString.endsWith(" UUID/aid-1"))
        val info = JSONObject(op.getDeviceInfo())
        assertEquals("com.dorrivex.app", info.getString("appId"))
        assertEquals("Dorrivex", info.getString("appName"))
    }

    @Test
    fun deviceIdWithoutAndroidIdIsMadeOnceAndKept() {
        val op = bridge<ComeAppOpJsBridge>(launch(), "ComeAppOp")
        val id = op.getDeviceId()
        // With no ANDROID_ID set, a generated 36-character id is returned and kept for later
        // calls.
        assertEquals(36, id.length)
        assertEquals(id, op.getDeviceId())
    }

    @Test
    fun linksOpenOutsideAndOnlyWebLinksInTheWebView() {
        val activity = launch()
        // Surrounding spaces are trimmed before the link is opened through a started intent.
        bridge<AfNativeBridge>(activity, "jsBridge").openURL(" https://a.example/1 ")
        assertEquals("https://a.example/1", started.dataString)
        bridge<AfNativeBridge>(activity, "jsBridge").openAppBrowser("")
        // An empty URL starts nothing.
        assertNull(started)
        bridge<AfH5InjectBridge>(activity, "AfH5Inject").openShareUrl("https://a.example/2")
        assertEquals("https://a.example/2", started.dataString)
        bridge<ComeAppOpJsBridge>(activity, "ComeAppOp").openUrlInBrowser("https://a.example/3")
        assertEquals(Intent.ACTION_VIEW, started.action)
        val tiancheng = bridge<TianchengAndroidBridge>(activity, "TianchengAndroid")
        tiancheng.openAndroid("tg://resolve?domain=x")
        tiancheng.openWebView("https://b.example/page")
        // openAndroid hands the non-web scheme to another app through an intent. openWebView loads
        // the https URL and not the javascript: one, so the WebView's last URL is the https page.
        tiancheng.openWebView("javascript:alert(1)")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("tg://resolve?domain=x", started.dataString)
        assertEquals("https://b.example/page", shadowOf(webViewOf(activity)).lastLoadedUrl)
    }

    @Test
    fun imagesAreSavedToTheGallery() {
        val activity = launch()
        val image = Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP)
        val inject = bridge<AfH5InjectBridge>(activity, "AfH5Inject")
        inject.saveShareImage("not an image")
        inject.saveShareImage("data:image/jpeg;base64,$image")
        bridge<ComeAppOpJsBridge>(activity, "ComeAppOp").saveImage(image)
        val resolver = shadowOf(app.contentResolver)
        // Waits for two resolver updates, one for each saved image. The text that is not image
        // data adds nothing, and the data URL and the bare Base64 each produce one insert.
        idleUntil { resolver.updateStatements.size == 2 }
        val paths = resolver.insertStatements.map { it.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) }
        // The two bridges save into different relative folders.
        assertEquals(setOf("DCIM", "Pictures/WebViewApp"), paths.toSet())
    }

    @Test
    fun shareGoesToTheChosenAppOrFailsOnBadJson() {
        val op = bridge<ComeAppOpJsBridge>(launch(), "ComeAppOp")
        assertTrue(op.share("""{"title":"T","description":"D","link":"https://l.example","type":"WhatsApp"}"""))
        // Bad JSON returns false at once. The intent is read only after the main looper has been
        // idled.
        assertFalse(op.share("{bad"))
        shadowOf(Looper.getMainLooper()).idle()
        val intent = started
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.whatsapp", intent.`package`)
        // Title, description and link are joined with newlines, and the intent targets the app
        // package chosen by type.
        assertEquals("T\nD\nhttps://l.example", intent.getStringExtra(Intent.EXTRA_TEXT))
        // The failed share started nothing.
        assertNull(started)
    }

    @Test
    fun storageKeepsValuesForThePage() {
        val op = bridge<ComeAppOpJsBridge>(launch(), "ComeAppOp")
        op.setStorage(" k ", "v")
        op.setStorage("", "x")
        assertEquals("v", op.getStorage("k"))
        op.removeStorage("k")
        // Keys are trimmed, so "k" reads back what was saved as " k "; a removed key reads as an
        // empty string.
        assertEquals("", op.getStorage("k"))
    }

    @Test
    fun screenOrientationAndInsets() {
        val activity = launch()
        val op = bridge<ComeAppOpJsBridge>(activity, "ComeAppOp")
        op.setOrientation("1")
        op.setOrientation("sideways")
        shadowOf(Looper.getMainLooper()).idle()
        // "1" requests sensor landscape, and the unrecognised value leaves that request in place.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        val insets = JSONObject(op.getInsets())
        assertTrue(insets.getInt("topSafe") >= 0 && insets.has("bottomSafe"))
    }

    @Test
    fun loginCallbacksGetAnEmptyTokenAfter200ms() {
        val activity = launch()
        val tiancheng = bridge<TianchengAndroidBridge>(activity, "TianchengAndroid")
        tiancheng.googleLogin("onLogin")
        // The callback runs exactly 200 ms after googleLogin. Nothing is evaluated at 199 ms; at
        // 200 ms the page function receives an empty string, guarded against a missing function or
        // a throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199))
        assertNull(shadowOf(webViewOf(activity)).lastEvaluatedJavascript)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(
            "try{typeof window.onLogin==='function'&&window.onLogin(\"\")}catch(e){}",
            shadowOf(webViewOf(activity)).lastEvaluatedJavascript,
        )
    }

    @Test
    fun pushTokenIsReportedToTheChannelHostAndGivenToThePage() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "aid-2")
        // The report goes to the channel link's host alone, so to port 80 of this machine.
        val requests = startServer(80).second
        val activity = launch()
        val token = FirebaseMessaging.getInstance().getToken().getResult()!!
        AfPushHelper.start(activity, "http://127.0.0.1/index.html?ch=1")
        // The token request carries the ANDROID_ID and the token that FirebaseMessaging returns,
        // on the path /service/pushToken.
        assertEquals("GET /service/pushToken?appDeviceId=aid-2&token=$token", requests.poll(10, TimeUnit.SECONDS))

        bridge<TianchengAndroidBridge>(activity, "TianchengAndroid").getFcmToken("onToken")
        // The token reaches the page's named callback after background work, so the looper is
        // pumped until the call appears.
        idleUntil { shadowOf(webViewOf(activity)).lastEvaluatedJavascript?.contains("window.onToken(\"$token\")") == true }
    }

    @Test
    fun notificationPermissionIsAskedOnStart() {
        val request = shadowOf(launch()).lastRequestedPermission
        // onCreate requests POST_NOTIFICATIONS and nothing else in that request.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    companion object {
        /**
         * Zero means the handler factory is not installed yet. URL.setURLStreamHandlerFactory may
         * be called only once per JVM, so later calls only change the port.
         */
        private var diagnosticsPort = 0

        /** Sends the diagnostics endpoint's https requests to this machine's server; other https hosts fail. */
        fun routeDiagnosticsTo(port: Int) {
            if (diagnosticsPort == 0) {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL): URLConnection {
                            // Only the diagnostics host is routed; every other https connection
                            // fails with an IOException, so no request leaves the machine.
                            if (u.host != "diag.example") throw java.io.IOException("no network: ${u.host}")
                            // Keeps the path and query but switches to plain http on the local
                            // port, which is read when the connection opens.
                            return URL("http", "127.0.0.1", diagnosticsPort, u.file).openConnection()
                        }
                    }
                }
            }
            diagnosticsPort = port
        }
    }
}
