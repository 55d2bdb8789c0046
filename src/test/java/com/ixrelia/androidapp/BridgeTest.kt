/*
 * Each test starts MainActivity online, calls JSAndroid.sendToNative directly as the page would,
 * then checks the Android side effect and the reply sent back to the page, read from recorded
 * javascript: loads.
 */
package com.ixrelia.androidapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.View
import android.webkit.WebSettings
import android.widget.Button
import app.analytics.BackgroundTask
import com.appsflyer.AppsFlyerConversionListener
import com.google.firebase.messaging.FirebaseMessaging
import host.PageWebView
import host.inAppsFlyer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// One test per bridge call the page makes (Android.sendToNative); clientId, referrerInfo and
// notification are in JobTest.
class BridgeTest : AppTest() {
    @Before
    fun open() {
        start()
    }

    val clipboard get() = app.getSystemService(ClipboardManager::class.java)
    fun backButton() = act.window.decorView.findViewWithTag<Button>("returnButton")

    @Test
    fun copy() {
        send("copy", """{"string":"c-1"}""")
        assertEquals("c-1", clipboard.primaryClip!!.getItemAt(0).text)
        // The reply echoes the request payload unchanged.
        assertEquals("""{"string":"c-1"}""", msgs("copy").single())
    }

    @Test
    fun copyPrimaryClip() {
        // The clip is placed directly, so the reply proves the bridge reads the system clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "c-2"))
        send("copyPrimaryClip")
        assertEquals("c-2", msg("copyPrimaryClip").getString("copyPrimaryClip"))
    }

    @Test
    fun openAndCloseWebView() {
        send("openWebView", """{"url":"https://x.example/help"}""")
        val other = js.webView!!
        // A parent equal to the container shows the bridge attached the new WebView there.
        assertEquals(act.container, other.parent)
        assertEquals("https://x.example/help", shadowOf(other).lastLoadedUrl)
        assertEquals("https://x.example/help", msg("openWebView").getString("url"))
        send("closeWebView")
        // Closing detaches and destroys that same view; the reply is an empty object.
        assertNull(other.parent)
        assertTrue(shadowOf(other).wasDestroyCalled())
        assertEquals("{}", msgs("closeWebView").single())
    }

    @Test
    fun firebaseMessaging() {
        send("firebaseMessaging")
        // idle lets the token task's completion listener send its reply.
        idle()
        assertEquals(FirebaseMessaging.getInstance().token.result, msg("firebaseMessaging").getString("firebaseMessaging"))
    }

    @Test
    fun backButtonCreateTapClose() {
        send("createBackBtn", "https://x.example/lobby")
        // A second create while a button exists changes nothing: one reply only, and the tap below
        // loads the first address.
        send("createBackBtn", "https://x.example/other")
        assertEquals("Back", backButton().text)
        assertEquals(listOf("{}"), msgs("createBackBtn"))
        backButton().performClick()
        assertEquals("https://x.example/lobby", last)
        send("closeBackBtn")
        // Closing twice also replies once and leaves no button behind.
        send("closeBackBtn")
        assertNull(backButton())
        assertEquals(listOf("{}"), msgs("closeBackBtn"))
    }

    @Test
    fun loadingDone() {
        // The page is hidden and the spinner shown first, so the test shows loadingDone restores
        // both.
        view.alpha = 0f
        act.progressBar!!.visibility = View.VISIBLE
        send("loadingDone", """{"loading":true}""")
        assertEquals(1f, view.alpha)
        assertEquals(View.INVISIBLE, act.progressBar!!.visibility)
    }

    @Test
    fun eventTracker() {
        // Both SDKs are initialised first; Adjust must receive dep001, the token adj's Data maps
        // deposit to, and AppsFlyer the payload's keys, while until waits for Adjust's own sending
        // thread.
        send("initAdjust", adj)
        send("initAppsFlyer", af)
        send("eventTracker", """{"TrackerName":"deposit","k":"bridge"}""")
        assertTrue(until { adjustEvents() == listOf("dep001") && afEvents().any { it["k"] == "bridge" && it["TrackerName"] == "deposit" } })
    }

    @Test
    fun deviceInfo() {
        send("deviceInfo")
        // deviceInfo joins brand, model and release with underscores; 320 by 470 is the default
        // Robolectric screen, with zero insets.
        val device = Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE
        assertEquals("""{"os":"android","deviceInfo":"$device","screenBounds":{"width":320,"height":470},""" +
            """"safeAreaInsets":{"top":0,"bottom":0,"left":0,"right":0}}""", msgs("deviceInfo").single())
    }

    @Test
    fun screenOrientation() {
        send("screenOrientation", """{"orientation":2}""")
        // Orientation 2 in the payload results in portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.requestedOrientation)
        assertEquals("""{"orientation":2}""", msgs("screenOrientation").single())
    }

    @Test
    fun initAdjust() {
        send("initAdjust", adj)
        assertTrue(until { msgs("initAdjust").isNotEmpty() })
        assertEquals("""{"eventName":"initAdjust"}""", msgs("initAdjust").single())
        // The session line proves Adjust started with adj's appToken.
        assertTrue(adjustLog("session").any { "app_token=adjTok000001 " in it })
    }

    @Test
    fun openAndroid() {
        // Clears intents started earlier so single sees only the one openAndroid starts.
        started()
        send("openAndroid", """{"url":"market://details?id=x"}""")
        val intent = started().single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=x", intent.dataString)
        assertEquals("market://details?id=x", msg("openAndroid").getString("url"))
    }

    @Test
    fun initAppsFlyer() {
        send("initAppsFlyer", af)
        assertTrue(JSAndroid._isOpenAppsFlyer)
        // AppsFlyer keeps the listener of the process's first init: this page's, or an earlier test's.
        val pages = ArrayList<String>()
        PageWebView.loads = { _, url, _ -> pages.add(url) }
        val conversion = inAppsFlyer { it is AppsFlyerConversionListener }.single() as AppsFlyerConversionListener
        conversion.onConversionDataSuccess(mapOf("af_status" to "Organic"))
        // The map arrives as the second argument, a JSON string escaped inside the javascript
        // call.
        assertEquals(listOf("""javascript:window.native.onMessage("initAppsFlyer","{\"af_status\":\"Organic\"}")"""), pages)
    }

    @Test
    fun clearWebViewCache() {
        send("clearWebViewCache")
        assertTrue(shadowOf(view).wasClearCacheCalled())
        assertEquals(WebSettings.LOAD_NO_CACHE, view.settings.cacheMode)
        later(300)
        assertTrue(last, Regex("https://entry.example/\\?ch=app&_ts=\\d+").matches(last))
        assertEquals("no-cache", shadowOf(view).lastAdditionalHttpHeaders["Pragma"])
        // The reload task also runs with no headers.
        BackgroundTask(act, "https://entry.example/?r=1", null).run()
        assertEquals("https://entry.example/?r=1", last)
    }

    @Test
    fun packageInfo() {
        send("packageInfo")
        // packageInfo reports the package type, package name and version name.
        assertEquals("""{"packageType":"apk","packageName":"com.ixrelia.androidapp","versionName":"1.0.0"}""", msgs("packageInfo").single())
    }
}
