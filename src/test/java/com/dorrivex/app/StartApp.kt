/*
 * Launches MainActivity once under Robolectric and prints the loaded page, the user agent, and the
 * class behind each of the six interface names, or null where a name has none. It asserts nothing,
 * so it passes whenever startup does not throw.
 */
package com.dorrivex.app

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity under Robolectric with the shipped settings and prints what it loaded (README's start command). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("page: ${shadowOf(webView).lastLoadedUrl}")
        println("user agent: ${webView.settings.userAgentString}")
        for (name in listOf("Android", "jsBridge", "h5at", "TianchengAndroid", "AfH5Inject", "ComeAppOp")) {
            println("bridge $name: ${shadowOf(webView).getJavascriptInterface(name)?.javaClass?.simpleName}")
        }
    }
}
