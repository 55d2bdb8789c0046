// Stands for the web page and the person using the app: it calls the bridge as the page would
// (Android.sendToNative on the object MainActivity added to the WebView, from a bridge thread), does
// what a person would (back, taps, dialogs, foreground), plays the web engine's side of page loads,
// and prints what the app does, in order: messages to the page, addresses loaded with their headers,
// dialogs, toasts, started activities, the events handed to AppsFlyer, what the stand-in servers
// received, and the app's log lines.
package host

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.appsflyer.AppsFlyerLib
import com.ixrelia.androidapp.MainActivity
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

// The web engine's side of WebView.loadUrl: records each load for the player, and a page address
// loads as a page would (started, committed, finished).
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>?) {
        super.loadUrl(url, headers)
        val view = realView as WebView
        loads?.invoke(view, url, headers)
        // A javascript: address runs no script here, unlike a real WebView, which evaluates it in
        // the current page. An http or https address is never fetched either: the client gets
        // started, commit-visible and finished straight away in one posted task, whatever the
        // server would have answered.
        if (!url.startsWith("http")) return
        pushEntryToHistory(url)
        view.post {
            webViewClient?.onPageStarted(view, url, null)
            webViewClient?.onPageCommitVisible(view, url)
            webViewClient?.onPageFinished(view, url)
        }
    }

    companion object {
        var loads: ((WebView, String, Map<String, String>?) -> Unit)? = null
    }
}

class PagePlayer(val controller: ActivityController<MainActivity>, val out: PrintStream = System.out, val appLog: Boolean = false) {
    val activity: MainActivity get() = controller.get()
    val printed = ArrayList<String>()
    var pageUrl = ""
    private val bridge = HandlerThread("JavaBridge").apply { start() }
    private var dialogs = 0
    private var toasts = 0
    private var logs = 0
    private val afEvents = IdentityHashMap<Any, Any>()

    init {
        Thread.setDefaultUncaughtExceptionHandler { t, e -> emit("uncaught in thread ${t.name}: $e") }
        PageWebView.loads = { view, url, headers ->
            val which = if (view === activity.webView) "" else " (other WebView)"
            if (url.startsWith("javascript:window.native.onMessage(")) {
                val args = JSONArray("[" + url.substringAfter("onMessage(").removeSuffix(")") + "]")
                emit("page <- ${args.getString(0)} ${args.getString(1)}$which")
            } else {
                if (which.isEmpty()) pageUrl = url
                emit("load $url headers=${headers ?: emptyMap()}$which")
            }
        }
    }

    // Prints a line, after what the stand-in servers received meanwhile.
    @Synchronized
    fun emit(line: String?) {
        for (l in generateSequence { Hosts.log.poll() } + listOfNotNull(line)) {
            printed.add(l)
            out.println(l)
        }
    }

    // Runs the main looper along with real time for ms, printing what happened meanwhile.
    fun settle(ms: Long = 800) {
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            collect()
        } while (System.currentTimeMillis() < end)
    }

    fun until(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) settle(100)
    }

    private fun collect() {
        emit(null)
        val all = ShadowLog.getLogs()
        for (i in logs until all.size) if (appLog) emit("log ${all[i].tag}: ${all[i].msg}" + (all[i].throwable?.let { " ($it)" } ?: ""))
        logs = all.size
        val shown = ShadowDialog.getShownDialogs()
        for (d in shown.drop(dialogs)) {
            val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
                .mapNotNull { (d as? AlertDialog)?.getButton(it)?.text?.takeIf { t -> t.isNotEmpty() } }
            val s = shadowOf(d as AlertDialog)
            emit("dialog \"${s.title}\" \"${s.message}\" buttons=$buttons")
        }
        dialogs = shown.size
        val shownToasts = shadowOf(activity.application).shownToasts
        for (t in shownToasts.drop(toasts)) emit("toast \"${ReflectionHelpers.getField<Any>(shadowOf(t), "text")}\"")
        toasts = shownToasts.size
        while (true) emit("activity <- " + (shadowOf(activity.application).nextStartedActivity ?: break).toUri(0))
    }

    // Android.sendToNative(name, json), called on the bridge thread as the WebView does.
    fun send(name: String, json: String?) {
        val android = shadowOf(activity.webView!!).getJavascriptInterface("Android") ?: return emit("no Android bridge on the page")
        val done = CountDownLatch(1)
        Handler(bridge.looper).post {
            try { android.javaClass.getMethod("sendToNative", String::class.java, String::class.java).invoke(android, name, json) }
            catch (e: Exception) { emit("bridge call $name threw ${e.cause ?: e}") }
            done.countDown()
        }
        done.await()
    }

    fun play(line: String) {
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        emit("> $line")
        val view = activity.webView
        when (cmd) {
            "back" -> {
                val n = shadowOf(view!!).goBackInvocations
                activity.onBackPressed()
                emit(if (shadowOf(view).goBackInvocations > n) "WebView went back to ${view.originalUrl}" else if (shadowOf(activity).isTaskMovedToBack) "app moved to the background" else "back did nothing")
            }
            "tap-return" -> activity.window.decorView.findViewWithTag<View>("returnButton")?.performClick() ?: emit("no return button")
            "dialog" -> {
                val d = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as? AlertDialog ?: return emit("no dialog")
                listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
                    .firstOrNull { arg.equals(d.getButton(it)?.text?.toString(), true) || arg == mapOf(-1 to "positive", -2 to "negative", -3 to "neutral")[it] }
                    ?.let { d.getButton(it).performClick() } ?: emit("no button $arg")
            }
            "foreground" -> {
                controller.pause().stop()
                emit("app stopped")
                settle(300)
                controller.restart().resume()
                emit("app back in the foreground")
            }
            "notify" -> controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("notification", arg))
            "online", "offline" -> Phone.network(activity.application, cmd == "online")
            "wait" -> return settle(arg.toLong())
            "fail" -> shadowOf(view!!).webViewClient.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", pageUrl)
            "link" -> if (!shadowOf(view!!).webViewClient.shouldOverrideUrlLoading(view, arg)) view.loadUrl(arg)
            "window" -> {
                // window.open / target=_blank: the engine asks the chrome client for a window, then sends it to the address.
                val msg = Message.obtain(Handler(Looper.getMainLooper()) { m ->
                    val w = (m.obj as WebView.WebViewTransport).webView
                    if (!shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, arg)) w.loadUrl(arg)
                    true
                })
                msg.obj = view!!.WebViewTransport()
                shadowOf(view).webChromeClient.onCreateWindow(view, false, true, msg)
            }
            else -> send(cmd, arg.ifEmpty { null })
        }
        settle()
        inAppsFlyer { it is Map<*, *> && it.containsKey("TrackerName") && afEvents.put(it, it) == null }.forEach { emit("appsflyer <- logEvent $it") }
    }

    fun play(file: File) = file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { play(it) }

    fun close() {
        bridge.quitSafely()
        PageWebView.loads = null
    }
}

// Objects AppsFlyer keeps (reached through its fields) that hit; its servers can't be reached, so
// its events stay queued with their value maps.
fun inAppsFlyer(hit: (Any) -> Boolean): List<Any> {
    val seen = IdentityHashMap<Any, Any>()
    val queue = ArrayDeque<Any>(listOf(AppsFlyerLib.getInstance()))
    val found = ArrayList<Any>()
    while (queue.isNotEmpty()) {
        val o = queue.removeFirst()
        if (seen.put(o, o) != null) continue
        if (hit(o)) found.add(o)
        // AppsFlyer's threads may change a collection meanwhile: such a one is skipped.
        runCatching {
            when {
                o is Map<*, *> -> o.values.toList()
                o is Iterable<*> -> o.toList()
                o is Array<*> -> o.toList()
                !o.javaClass.name.startsWith("com.appsflyer") -> emptyList()
                else -> generateSequence<Class<*>>(o.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                    .filter { !it.type.isPrimitive && it.modifiers and 8 == 0 }.map { it.isAccessible = true; it.get(o) }.toList()
            }.filterNotNull().forEach(queue::add)
        }
    }
    return found
}
