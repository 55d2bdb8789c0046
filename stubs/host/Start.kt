// The start: runs the app as Android would, here under Robolectric (GlobalApplication.onCreate, then
// MainActivity created, started, resumed), with the stand-ins of stubs/host, plays a page file and
// prints what the app does. Options: --h5, --offline, --log (the app's log lines too), --notification JSON,
// --domains up,down,503,... (what each listed domain does), --referrer STRING, --maker NAME,
// --device-id ID; last argument: the page file (default stubs/example-page.txt).
package host

import android.content.Intent
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustTestOptions
import com.adjust.sdk.SystemLifecycleContentProvider
import com.ixrelia.androidapp.GlobalApplication
import com.ixrelia.androidapp.MainActivity
import com.ixrelia.androidapp.R
import app.analytics.AppsFlyerEventListener
import deviceid.DeviceIdentity
import identity.ClientIdProvider
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.experimental.LazyApplication

fun main(args: Array<String>) {
    var i = 0
    while (i < args.size) {
        val a = args[i++]
        when {
            a == "--h5" || a == "--offline" || a == "--log" -> System.setProperty("start." + a.drop(2), "true")
            a.startsWith("--") -> System.setProperty("start." + a.drop(2), args[i++])
            else -> System.setProperty("start.page", a)
        }
    }
    val result = JUnitCore().run(Request.method(StartRun::class.java, if (System.getProperty("start.h5") != null) "h5" else "bridge"))
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

// Lays out the phone and the servers, starts the app (GlobalApplication.onCreate) and returns MainActivity's
// controller, not yet created. opt gives an option (names as on the command line) or null. For a test
// too: @RunWith(RobolectricTestRunner::class), @Config(application = GlobalApplication::class,
// shadows = [PageWebView::class]), @LazyApplication(ON), @ConscryptMode(OFF); Hosts.stop() at the end.
fun stage(opt: (String) -> String?): ActivityController<MainActivity> {
    Phone.install()
    // Adjust's server, set with the SDK's own test options before GlobalApplication starts Adjust.
    val adjust = Hosts.adjust()
    Adjust.setTestOptions(AdjustTestOptions().apply {
        baseUrl = adjust; gdprUrl = adjust; subscriptionUrl = adjust; purchaseVerificationUrl = adjust
        tryInstallReferrer = true; ignoreSystemLifecycleBootstrap = false // as without test options
    })
    val app = RuntimeEnvironment.getApplication() // GlobalApplication.onCreate
    // As Android starts the providers of the libraries' manifests (Robolectric doesn't).
    Robolectric.setupContentProvider(SystemLifecycleContentProvider::class.java, app.packageName + ".adjust-lifecycle-provider")
    opt("maker")?.let { Phone.maker(it, opt("device-id") ?: "") }
    opt("referrer")?.let { Phone.playStore(app, it) }
    Phone.network(app, opt("offline") == null)
    val kinds = (opt("domains") ?: "none").split(',')
    val domains = Hosts.domains(kinds)
    System.setProperty("agent.config.url", Hosts.config(app.getString(R.string.auto_webview_api_49457_80745e), domains))
    println("domains: " + domains.zip(kinds).joinToString { "${it.first} (${it.second})" })
    val intent = Intent(app, MainActivity::class.java)
    opt("notification")?.let { intent.putExtra("notification", it) }
    return Robolectric.buildActivity(MainActivity::class.java, intent)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = GlobalApplication::class, shadows = [PageWebView::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt as a JVM provider breaks the JDK's TLS that the stand-in servers use
class StartRun {
    @Test
    fun bridge() = run()

    @Test
    @Config(qualifiers = "mcc999")
    fun h5() = run()

    // An option or its default; "none" (or empty) for none, e.g. --referrer none: a phone without the Play Store.
    private val defaults = mapOf("referrer" to "utm_source=example&utm_medium=banner", "maker" to "xiaomi", "device-id" to "example-device-id", "domains" to "up")
    private fun opt(name: String) = System.getProperty("start.$name", defaults[name]).takeIf { it != "" && it != "none" }

    private fun run() {
        println("entry: ${if (opt("h5") != null) "H5" else "bridge"}, options: " + listOf("domains", "referrer", "maker", "device-id", "offline", "notification").joinToString { "$it=${opt(it)}" })
        val controller = stage(::opt)
        val player = PagePlayer(controller, appLog = opt("log") != null)
        try {
            controller.setup()
            player.until(25_000) { player.pageUrl.isNotEmpty() || controller.get().alertDialog?.isShowing == true }
            player.settle(1500)
            player.emit("user agent: ${controller.get().webView?.settings?.userAgentString}")
            player.emit("client id: ${ClientIdProvider.getClientId()}")
            player.emit("device id: ${DeviceIdentity.current.deviceId} uuID: ${AppsFlyerEventListener.uuID}")
            val prefs = controller.get().getSharedPreferences("referrer_data", 0)
            player.emit("referrer saved: ${prefs.getBoolean("referrer_saved", false)} ${prefs.getString("referrer_json", null)}")
            player.play(File(opt("page") ?: "stubs/example-page.txt"))
            player.settle(1000)
        } finally {
            player.close()
            Hosts.stop()
        }
    }
}
