/*
 * Builds and recognises the one-time guide page URL. getGuideUrl takes the configured landing
 * page, sets its package query parameter to the app's package and merges in the channel link's
 * query. It returns null when the landing page or package is blank, or once markGuideDone has been
 * called. isGuideUrl recognises the page by that package parameter alone. The done flag lives in
 * the w2a_guide preferences, and no code here ever sets it back to false.
 */
package com.dorrivex.app

import android.content.Context
import android.net.Uri

object W2aGuideHelper {
    private const val PREFS = "w2a_guide"
    private const val KEY_DONE = "guide_done"

    fun getGuideUrl(context: Context, config: AppConfig): String? {
        val landing = config.landingPageUrl.trim()
        val pkg = config.packageName.trim()
        if (landing.isBlank() || pkg.isBlank()) return null
        if (isGuideDone(context)) return null
        val withPackage = appendPackageParam(landing, pkg)
        return mergeChannelQuery(config.channelLink, withPackage)
    }

    fun isGuideDone(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)

    fun markGuideDone(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DONE, true)
            .apply()
    }

    /**
     * Only the package parameter is compared, so any URL carrying package=<pkg> counts, whatever
     * its host or path.
     */
    fun isGuideUrl(url: String?, config: AppConfig): Boolean {
        if (url.isNullOrBlank()) return false
        val pkg = config.packageName.trim()
        if (pkg.isBlank()) return false
        return try {
            val uri = Uri.parse(url)
            uri.getQueryParameter("package") == pkg
        } catch (_: Exception) {
            false
        }
    }

    /** Adds channelLink query params to the guide url; guide params win and "package" is skipped. */
    fun mergeChannelQuery(channelLink: String, guideUrl: String): String {
        if (channelLink.isBlank()) return guideUrl
        return try {
            val channel = Uri.parse(channelLink)
            val guide = Uri.parse(guideUrl)
            // Rebuilds the query from scratch: guide params first, keeping only the first value of
            // a repeated key, then channel params the guide lacks. E.g. guide ?package=p&a=1 with
            // channel ?a=2&utm=x&package=q yields package=p, a=1 and utm=x, with parameter order
            // not fixed because the keys come from a HashSet.
            val builder = guide.buildUpon().clearQuery()
            val guideKeys = guide.queryParameterNames.toHashSet()
            guideKeys.forEach { key ->
                guide.getQueryParameter(key)?.let { builder.appendQueryParameter(key, it) }
            }
            channel.queryParameterNames.forEach { key ->
                if (key == "package" || key in guideKeys) return@forEach
                channel.getQueryParameter(key)?.let { builder.appendQueryParameter(key, it) }
            }
            builder.build().toString()
        } catch (_: Exception) {
            guideUrl
        }
    }

    private fun appendPackageParam(landing: String, packageName: String): String {
        return try {
            val uri = Uri.parse(landing)
            // The landing URL is returned untouched if package already matches; otherwise every
            // other parameter is copied with all its repeated values, and package is appended
            // last, replacing any differing value.
            if (uri.getQueryParameter("package") == packageName) landing
            else uri.buildUpon().clearQuery().apply {
                uri.queryParameterNames.filter { it != "package" }
                    .forEach { key -> uri.getQueryParameters(key).forEach { appendQueryParameter(key, it) } }
            }.appendQueryParameter("package", packageName).build().toString()
        } catch (_: Exception) {
            // If parsing throws, the encoded package name is appended as text, using "&" when the
            // landing URL already contains "?".
            val sep = if (landing.contains("?")) "&" else "?"
            "$landing${sep}package=${Uri.encode(packageName)}"
        }
    }
}
