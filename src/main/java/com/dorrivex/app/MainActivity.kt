/*
 * Hosts a single WebView. onCreate loads the settings and hands the launch extras "key" and
 * "value" to W2aEventApi. It then configures the WebView, registers six JavaScript interfaces, and
 * loads either the guide URL or the channel link tagged with the AppsFlyer id. After that it
 * starts the UID and advertising-id prefetches, asks for notification permission, starts push
 * handling and subscribes to UID updates, so a UID that arrives later triggers reloadWithAdid.
 * onDestroy unsubscribes the same listener.
 */
package com.dorrivex.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** 唯一页面：WebView 加载引导页或渠道链接，并注册全部 JS 桥 */
class MainActivity : Activity() {

    private lateinit var config: AppConfig
    private lateinit var webView: WebView
    /**
     * Kept in a field so that removeUidListener in onDestroy receives the exact instance that was
     * added.
     */
    private val uidListener: (String) -> Unit = { reloadWithAdid() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = AppConfig.load(this)
        W2aEventApi.handleSaveDataIntent(this, intent.getStringExtra("key"), intent.getStringExtra("value"))

        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.userAgentString = TianchengAndroidBridge.buildUserAgent(webView.settings.userAgentString, this)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (W2aGuideHelper.isGuideUrl(url, config)) W2aGuideHelper.markGuideDone(this@MainActivity)
                DuoliFaceCache.remember(this@MainActivity, url)
            }
        }

        val afBridge = AfNativeBridge(this)
        val injectBridge = AfH5InjectBridge(this)
        webView.addJavascriptInterface(JsBridge(this, config), "Android")
        webView.addJavascriptInterface(afBridge, "jsBridge")
        webView.addJavascriptInterface(H5atJsBridge(this), "h5at")
        webView.addJavascriptInterface(TianchengAndroidBridge(this) { webView }, "TianchengAndroid")
        webView.addJavascriptInterface(injectBridge, "AfH5Inject")
        webView.addJavascriptInterface(ComeAppOpJsBridge(this), "ComeAppOp")

        // When getGuideUrl returns null, the channel link is passed through DuoliFaceCache.resolve
        // and then tagged with the adid.
        webView.loadUrl(
            W2aGuideHelper.getGuideUrl(this, config)
                ?: AfSession.appendAdid(DuoliFaceCache.resolve(this, config.channelLink)),
        )

        afBridge.prefetchUid()
        injectBridge.prefetchGaid()
        AfH5InjectBridge.requestNotificationPermission(this)
        AfPushHelper.start(this, config.channelLink)
        AfSession.addUidListener(uidListener)
    }

    /** AF UID 到达后，非引导页且缺少 adid 时带上 adid 重新加载 */
    private fun reloadWithAdid() {
        val url = webView.url ?: return
        // Skips guide pages and URLs that already carry an id, so a reload cannot trigger another
        // reload.
        if (W2aGuideHelper.isGuideUrl(url, config) || AfSession.urlHasAdid(url)) return
        webView.loadUrl(AfSession.appendAdid(url))
    }

    override fun onDestroy() {
        AfSession.removeUidListener(uidListener)
        super.onDestroy()
    }
}
