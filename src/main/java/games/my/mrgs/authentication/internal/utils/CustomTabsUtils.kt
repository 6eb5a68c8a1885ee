/*
 * Chooses which browser package should host an authentication custom tab. getPackage returns null
 * when the device reports the Play Games on PC feature. Otherwise it asks CustomTabsClient to pick
 * among activities that open browsable http links. If that fails, it matches the fixed list of
 * known browsers against packages that expose a custom tabs service. If neither step picks a
 * browser, it returns null when no browser was found at all, or the BROWSER_SYSTEM_CHOICE marker
 * otherwise.
 */
package games.my.mrgs.authentication.internal.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsService
import games.my.mrgs.MRGSLog

object CustomTabsUtils {
    /**
     * getPackage returns this in place of a package name when browsers exist but none was picked;
     * it does not name an installed package.
     */
    const val BROWSER_SYSTEM_CHOICE = "games.my.mrgs.BROWSER_SYSTEM_CHOICE"

    private const val GOOGLE_PLAY_GAMES_ON_PC = "com.google.android.play.feature.HPE_EXPERIENCE"

    // Known browsers that support custom tabs, used when no default browser was resolved
    private val BROWSERS_PACKAGES = arrayOf(
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.sec.android.app.sbrowser",
        "com.huawei.browser",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "org.mozilla.focus",
        "org.mozilla.fenix",
        "com.opera.gx",
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.mini.native",
        "com.opera.mini.native.beta",
        "com.brave.browser",
        "com.brave.browser_beta",
        "com.brave.browser_nightly",
        "com.vivaldi.browser",
        "com.vivaldi.browser.snapshot",
        "com.vivaldi.browser.automotive",
        "org.torproject.torbrowser",
        "org.torproject.torbrowser_alpha",
        "com.ecosia.android",
        "com.mi.globalbrowser.mini",
        "com.duckduckgo.mobile.android"
    )

    @Suppress("QueryPermissionsNeeded")
    private fun getDefaultBrowsers(context: Context): List<String> {
        val packageManager = context.packageManager
        // Matches every activity that can open a browsable http link, whether or not it supports
        // custom tabs.
        val domainFilterIntent = Intent().apply {
            action = Intent.ACTION_VIEW
            addCategory(Intent.CATEGORY_BROWSABLE)
            data = Uri.fromParts("http", "", null)
        }

        // Entries without activityInfo are dropped, and a package with several matching activities
        // appears more than once.
        return packageManager.queryIntentActivities(domainFilterIntent, 0).mapNotNull {
            it.activityInfo?.packageName
        }
    }

    @JvmStatic
    fun getPackage(context: Context): String? {
        val packageManager = context.packageManager
        // With this feature present, no browser lookup runs and the result is null, the same as
        // when no browser exists.
        if (packageManager.hasSystemFeature(GOOGLE_PLAY_GAMES_ON_PC)) {
            return null
        }
        val installed = getDefaultBrowsers(context)
        MRGSLog.d("MRGSAuthentication, found installed browsers: ${installed.size}")
        // Picks from the list a package that offers a custom tabs service, preferring the default
        // handler; a null or empty result falls through to the known-browser list.
        val defaultBrowser = CustomTabsClient.getPackageName(context, installed)
        if (!defaultBrowser.isNullOrEmpty()) {
            MRGSLog.d("MRGSAuthentication, found default browser with custom tab: $defaultBrowser")
            return defaultBrowser
        }

        // Packages that expose a custom tabs service, found independently of the http-link query
        // above.
        val installedSet = packageManager
            .queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0)
            .mapNotNull { it.serviceInfo?.packageName }
        MRGSLog.d("MRGSAuthentication, found browsers with custom tab: $installedSet")
        if (installedSet.isNotEmpty()) {
            // Converting the array to a HashSet means candidates are tried in hash order, not
            // listing order; the first one also present in installedSet is returned.
            for (packageName in BROWSERS_PACKAGES.toHashSet()) {
                if (packageName in installedSet) {
                    MRGSLog.d("MRGSAuthentication, browser(${packageName} will be used")
                    return packageName
                }
            }
        }
        // Example: two browsers installed, neither exposing a custom tabs service, gives installed
        // size 2 and an empty installedSet, so BROWSER_SYSTEM_CHOICE is returned.
        return if (installed.isEmpty() && installedSet.isEmpty()) {
            MRGSLog.d("MRGSAuthentication, There are not browsers with custom tabs")
            null
        } else {
            MRGSLog.d("MRGSAuthentication, no browsers were chosen, allow system anything.")
            BROWSER_SYSTEM_CHOICE
        }
    }
}
