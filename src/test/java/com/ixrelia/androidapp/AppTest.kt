/*
 * Base of the app's Robolectric tests: fresh resets every process-wide value that would leak
 * between tests, start builds MainActivity with a chosen network state, and the helpers read
 * results back. until and idle pump the main looper against the wall clock so work on other
 * threads can finish, while later jumps the looper's clock to fire delayed posts. Page replies
 * come from recorded javascript: loads, SDK traffic from the Hosts log.
 */
package com.ixrelia.androidapp

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import app.analytics.AppEvents
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustTestOptions
import com.adjust.sdk.SystemLifecycle
import com.adjust.sdk.SystemLifecycleContentProvider
import com.google.firebase.messaging.FirebaseMessaging
import deviceid.DeviceIdentity
import deviceid.IdProviderCache
import host.Hosts
import host.inAppsFlyer
import host.PageWebView
import host.Phone
import identity.ClientIdProvider
import java.time.Duration
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

// The app as Android starts it (GlobalApplication, then MainActivity) under Robolectric, with the
// stand-ins of stubs/host; what the app loads into this test's WebViews is kept in `loads` (activities
// of earlier tests live on and still observe the app's LiveData).
@RunWith(RobolectricTestRunner::class)
@Config(application = GlobalApplication::class, shadows = [PageWebView::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppTest {
    /**
     * Synchronized because the loads hook appends while tests read; msgs copies it with toList
     * before filtering.
     */
    val loads: MutableList<String> = Collections.synchronizedList(ArrayList())
    lateinit var ctl: ActivityController<MainActivity>
    /**
     * These getters re-read on every use, so they follow the current controller and whatever
     * WebView and bridge the activity holds now; view throws until one exists.
     */
    val act get() = ctl.get()
    val app get() = RuntimeEnvironment.getApplication() as GlobalApplication
    val view get() = act.webView!!
    val js get() = shadowOf(view).getJavascriptInterface("Android") as JSAndroid
    val client get() = shadowOf(view).webViewClient
    val last: String get() = shadowOf(view).lastLoadedUrl ?: ""
    /**
     * https plus the first domain Hosts gives for down; fresh makes it the default config address,
     * and tests call config to serve others.
     */
    val closed get() = "https://" + Hosts.domains(listOf("down"))[0]
    /**
     * initAdjust payload; Data maps tracker names to event tokens, so TrackerName deposit is
     * expected at Adjust as event token dep001.
     */
    val adj = """{"isOpen":true,"appToken":"adjTok000001","Data":{"deposit":"dep001","login":"log001","firstOpen":"fo001"}}"""
    val af = """{"isOpen":true,"appToken":"afDevKey0001"}"""

    // Process-wide state reset; Adjust torn down and pointed at its stand-in server; the phone as installed.
    @Before
    fun fresh() {
        Hosts.log.clear()
        val adjust = Hosts.adjust()
        // teardown discards the Adjust instance of an earlier test, and every endpoint points at
        // the Hosts server whose log adjustLog reads.
        Adjust.setTestOptions(AdjustTestOptions().apply {
            teardown = true; ignoreSystemLifecycleBootstrap = false; baseUrl = adjust; gdprUrl = adjust; subscriptionUrl = adjust; purchaseVerificationUrl = adjust
        })
        ReflectionHelpers.setStaticField(SystemLifecycle::class.java, "instance", null)
        ClientIdProvider.initialized = false
        IdProviderCache.provider = null
        // Process-wide flags and ids outlive a test, so each is set back to its starting value.
        JSAndroid._isOpenAppsFlyer = false
        DeviceIdentity.current.deviceId = null
        FirebaseMessaging.getInstance().topics.clear()
        // LiveData hands its latest value to new observers, so "{}" replaces any earlier test's
        // event.
        AppEvents.events.value = "{}"
        System.setProperty("agent.config.url", closed)
        // Keeps only loads into WebViews of this test's activity; the isInitialized check drops
        // loads that happen before start.
        PageWebView.loads = { v, u, _ -> if (::ctl.isInitialized && v.context === act) loads.add(u) }
        Phone.install()
    }

    @After
    fun stop() {
        PageWebView.loads = null
        Hosts.stop()
    }

    fun start(intent: Intent? = null, online: Boolean = true) {
        Robolectric.setupContentProvider(SystemLifecycleContentProvider::class.java, app.packageName + ".adjust-lifecycle-provider")
        Phone.network(app, online)
        ctl = Robolectric.buildActivity(MainActivity::class.java, intent)
        // setup drives create, start, postCreate, resume and visible; idle then runs what those
        // posted for 100 ms.
        ctl.setup()
        idle()
    }

    // Runs the main looper along with real time until done() or ms pass.
    fun until(ms: Long = 5000, done: () -> Boolean): Boolean {
        // Wall time is used because SDK callbacks and the Hosts server answer on other threads;
        // done is checked after each idle pass, and with ms 5000 it gives up after about 5
        // seconds.
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    fun idle(ms: Long = 100) = until(ms) { false }
    /**
     * Advances the looper's clock instead of waiting, so delayed posts such as a 30-second timeout
     * fire at once.
     */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun send(name: String, json: String? = null) = js.sendToNative(name, json)
    fun prefs(name: String) = app.getSharedPreferences(name, 0)
    fun config(group: String, vararg addrs: String) = System.setProperty("agent.config.url", Hosts.config(group, addrs.toList()))
    /**
     * Drains every queued started intent, so a call also clears them before the action under test.
     */
    fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    // The values of the messages the app sent the page as name.
    fun msgs(name: String) = loads.toList().filter { it.startsWith("javascript:window.native.onMessage(") }
        .map { JSONArray("[" + it.substringAfter("(").dropLast(1) + "]") }.filter { it.getString(0) == name }.map { it.getString(1) }
    /**
     * msgs parses each call as a JSON array, e.g.
     * javascript:window.native.onMessage("copy","{...}") gives ["copy","{...}"]; single makes msg
     * also assert exactly one such message.
     */
    fun msg(name: String) = JSONObject(msgs(name).single())

    val dialog get() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    fun dialogs() = ShadowDialog.getShownDialogs().size
    fun click(which: Int) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    // What the Adjust stand-in server received as kind (session, event), and the events' tokens.
    fun adjustLog(kind: String) = Hosts.log.filter { it.startsWith("adjust-server <- POST /$kind ") }
    /**
     * A log line containing event_token=dep001 followed by a space yields dep001.
     */
    fun adjustEvents() = adjustLog("event").map { it.substringAfter("event_token=").substringBefore(' ') }

    fun afEvents() = inAppsFlyer { it is Map<*, *> && it.containsKey("TrackerName") }.map { it as Map<*, *> }

    val error = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    fun req(url: String, main: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
