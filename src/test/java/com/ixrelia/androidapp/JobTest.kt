/*
 * Each test drives one startup or runtime job of MainActivity end to end, setting network,
 * referrer, device maker and configuration through Phone and Hosts, and checks dialogs, loads,
 * intents, preferences and SDK traffic; the last test calls DialogClickHandler kinds directly.
 */
package com.ixrelia.androidapp

import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import app.analytics.AppsFlyerEventListener
import app.analytics.DialogClickHandler
import com.appsflyer.AppsFlyerProperties
import com.google.firebase.messaging.FirebaseMessaging
import deviceid.DeviceIdentity
import host.Hosts
import host.Phone
import identity.ClientIdProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

// One test per job of the app (PROJECT.md, jobs 1-11), and DialogClickHandler.
class JobTest : AppTest() {
    /**
     * The entry address these tests expect; reloads append a numeric _ts parameter to it.
     */
    val entry = "https://entry.example/?ch=app"
    fun intent() = Intent(app, MainActivity::class.java)

    @Test
    fun networkGate() {
        start(online = false)
        // An offline start shows the network error dialog instead of initialising.
        assertTrue(dialog.startsWith("Network err"))
        click(BUTTON_POSITIVE)
        // Retrying while still offline shows a second dialog and leaves the activity
        // uninitialised.
        assertEquals(2, dialogs())
        assertFalse(act.isInited)
        Phone.network(app, true)
        click(BUTTON_POSITIVE)
        // Once online the retry initialises: the bridge is registered and the first started intent
        // asks for runtime permissions.
        assertTrue(act.isInited)
        assertTrue(shadowOf(view).getJavascriptInterface("Android") is JSAndroid)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().first().action)
        act.startIfNetworkAvailable()
        // Called again when online and initialised, it shows a single toast.
        assertEquals(1, ShadowToast.shownToastCount())
        Phone.network(app, false)
        act.startIfNetworkAvailable()
        // Offline, the dialog's negative button finishes the activity.
        click(BUTTON_NEGATIVE)
        assertTrue(act.isFinishing)
    }

    @Test
    fun bridgeEntry() {
        val (down, up) = Hosts.domains(listOf("down", "up"))
        config("webview", down, up)
        ShadowBuild.setBrand("acme")
        start()
        // With down and up configured, the app ends on up, loaded with a numeric t parameter.
        assertTrue(until { last.startsWith("https://$up/") })
        assertTrue(Regex("https://$up/\\?t=\\d+").matches(last))
        val ua = view.settings.userAgentString
        // The user agent ends with the brand set above, the shell version and the client id.
        assertTrue(ua, ua.endsWith("/acme AppShellVer:1.0.0 UUID/${ClientIdProvider.getClientId()}"))
    }

    @Test
    @Config(qualifiers = "mcc999")
    fun h5Entry() {
        app.adjustSession = null
        start()
        assertTrue(until { loads.contains(entry) })
        // The mcc999 qualifier picks resources with the H5-entry setting on, so the entry loads
        // directly and no Android interface is registered.
        assertNull(shadowOf(view).getJavascriptInterface("Android"))
        act.loadUrl("https://h.example/p", mapOf("H" to "v"))
        assertTrue(until { last == "https://h.example/p" })
        assertEquals(mapOf("H" to "v"), shadowOf(view).lastAdditionalHttpHeaders)
        act.loadUrl("http://h.example/p", emptyMap())
        // A plain http address is refused with a configuration dialog instead of loading.
        assertEquals("Invalid H5 entry URL. Check the app configuration.", dialog)
    }

    @Test
    fun loadingOverlayAndErrors() {
        start()
        assertTrue(until { view.alpha == 1f })
        assertEquals(View.INVISIBLE, act.progressBar!!.visibility)
        view.alpha = 0f
        client.onPageStarted(view, entry, null)
        // Restarting a load and advancing 30 seconds of looper time fires the timeout dialog; a
        // main-frame error then replaces it.
        later(30_000)
        assertEquals("Loading timed out, click the button to refresh.", dialog)
        client.onReceivedError(view, req(entry, true), error)
        assertEquals("Loading failed, click the button to refresh.", dialog)
        click(BUTTON_POSITIVE)
        assertTrue(last, Regex("https://entry.example/\\?ch=app&_ts=\\d+").matches(last))
    }

    @Test
    fun links() {
        start()
        started()
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5550100"))
        assertFalse(client.shouldOverrideUrlLoading(view, "https://x.example/"))
        // tel: is handed to another app and consumed (true); https stays in the WebView (false).
        assertEquals(listOf("tel:5550100"), started().map { it.dataString })
        val transport = view.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = transport
        assertTrue(shadowOf(view).webChromeClient.onCreateWindow(view, false, true, message))
        val window: WebView = transport.webView
        shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, "https://x.example/promo")
        assertEquals("https://x.example/promo", last)
        shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, "market://details?id=x")
        // From the new window, https loads in the main WebView and market: opens another app.
        assertEquals(listOf("market://details?id=x"), started().map { it.dataString })
    }

    @Test
    fun back() {
        start()
        shadowOf(view).setCanGoBack(true)
        act.onBackPressed()
        // With history, back navigates the WebView once and keeps the task; without it the task
        // moves to the background rather than finishing.
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(shadowOf(act).isTaskMovedToBack)
        shadowOf(view).setCanGoBack(false)
        act.onBackPressed()
        assertTrue(shadowOf(act).isTaskMovedToBack)
    }

    @Test
    fun installReferrer() {
        Phone.playStore(app, "utm_source=a&utm_medium=b")
        start()
        // The referrer arrives asynchronously, so until waits for the saved flag.
        assertTrue(until { prefs("referrer_data").getBoolean("referrer_saved", false) })
        send("referrerInfo")
        // utm_source=a&utm_medium=b becomes {"utm_source":"a","utm_medium":"b"}, keys in query
        // order.
        assertEquals("""{"utm_source":"a","utm_medium":"b"}""", msgs("referrerInfo").single())
        Phone.playStore(app, "utm_source=c")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(300)
        // A later launch with another referrer keeps the first saved JSON, so the referrer is
        // stored once.
        assertEquals("""{"utm_source":"a","utm_medium":"b"}""", prefs("referrer_data").getString("referrer_json", ""))
    }

    @Test
    fun notifications() {
        start(intent().putExtra("notification", """{"t":"a"}"""))
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("default")
        assertEquals("Notifications", channel.name)
        assertEquals(setOf("all"), FirebaseMessaging.getInstance().topics)
        // Startup creates the default channel named Notifications, subscribes to the all topic and
        // sets the success flag.
        assertTrue(prefs("FCM_PREFS").getBoolean("MessageNotification", false))
        send("notification")
        assertEquals(listOf("""{"t":"a"}"""), msgs("notification"))
        ctl.newIntent(intent().putExtra("data", """{"t":"b"}"""))
        // A new intent's data extra is sent at once, after the launch message.
        assertEquals(listOf("""{"t":"a"}""", """{"t":"b"}"""), msgs("notification"))
        FirebaseMessaging.getInstance().topics.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With the flag already set, a new activity does not subscribe again.
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty())
    }

    @Test
    fun deviceId() {
        Phone.maker("xiaomi", "dev-9")
        start()
        assertTrue(until { DeviceIdentity.current.deviceId != null })
        // With the maker set above, the id dev-9 reaches DeviceIdentity through a provider.
        assertEquals("dev-9", DeviceIdentity.current.deviceId)
        assertEquals("7e821bccbbae584094157c2990dfd7ac", AppsFlyerEventListener.uuID)
    }

    @Test
    fun clientId() {
        start()
        // The same client id shows up in the user agent, the clientId reply, Adjust's
        // external_device_id and AppsFlyer's user id.
        val id = ClientIdProvider.getClientId()
        assertTrue(view.settings.userAgentString.endsWith("UUID/$id"))
        send("clientId")
        assertEquals(id, msg("clientId").getString("clientId"))
        send("initAdjust", adj)
        assertTrue(until { Hosts.log.any { "external_device_id=$id " in it } })
        send("initAppsFlyer", af)
        assertEquals(id, AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID))
    }

    @Test
    @Config(qualifiers = "mcc999")
    fun localAdjustStart() {
        start()
        // A longer wait, since the entry is loaded only once Adjust's session reply has arrived.
        assertTrue(until(8000) { loads.any { it.startsWith("$entry&") } })
        val adid = adjustLog("session").first { "app_token=abc123def456 " in it }.substringAfter("-> adid ")
        // The entry gains ad_app_token and the adid the Adjust server answered the session with.
        assertEquals("$entry&ad_app_token=uat0ken9xk2m&adid=$adid", last)
    }

    @Test
    fun dialogClickHandler() {
        start()
        act.entryUrl = "https://a.example/p#f"
        DialogClickHandler(act, 0).onClick(null, 0)
        idle()
        assertTrue(last, Regex("https://a.example/p\\?_ts=\\d+#f").matches(last))
        act.entryUrl = ""
        DialogClickHandler(act, 0).onClick(null, 0)
        idle()
        assertTrue(last, Regex("https://entry.example/\\?ch=app&_ts=\\d+").matches(last))
        Phone.network(app, false)
        DialogClickHandler(act, 1).onClick(null, 0)
        // Kind 1 checks the network again, so offline it shows the network dialog.
        assertTrue(dialog.startsWith("Network err"))
        shadowOf(view).setCanGoBack(false)
        DialogClickHandler(act, 2).onClick(null, 0)
        // Kind 2 acts like back without history and moves the task to the background.
        assertTrue(shadowOf(act).isTaskMovedToBack)
    }
}
