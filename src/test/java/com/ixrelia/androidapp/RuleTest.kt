/*
 * Checks the rules the app's jobs rest on: how tracker events are routed and shaped, how tracking
 * parameters in a loaded URL are rewritten, how the domain race and the config fallbacks choose
 * the page, which maker's device-id service answers, and which web or bridge errors raise a
 * dialog. Most tests start the activity, send bridge messages, poll with until for the
 * asynchronous result, and then idle a little longer so that late, unwanted events still land in
 * the counts. The device-id tests set Build's manufacturer and brand through Robolectric and
 * register one fake content provider per maker. deviceId resets the shared id state before every
 * lookup.
 */
package com.ixrelia.androidapp

import android.content.pm.ActivityInfo
import android.webkit.WebResourceResponse
import app.analytics.AppsFlyerEventListener
import app.analytics.DomainLoadCoroutine
import app.analytics.DomainReachabilityCheck
import deviceid.DeviceIdentity
import deviceid.IdProviderCache
import host.Hosts
import host.Phone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

// The rules, branches and error paths the jobs rest on.
class RuleTest : AppTest() {
    /**
     * The ad-id service set up in trackingUrlQuery reads this each time it is asked, so changing
     * it between loads changes the id the next URL carries.
     */
    var gaid: String? = null

    /**
     * Runs one domain load to completion on the calling thread; the tests then read the chosen URL
     * from last and act.entryUrl.
     */
    fun load() = runBlocking { DomainLoadCoroutine(act, "ua").load() }

    fun svc(maker: String, id: String) {
        // Registers a provider at "<maker>.deviceid", the authority the maker clients query, and
        // sets the id it answers with.
        Robolectric.setupContentProvider(Phone.DeviceIdService::class.java, "$maker.deviceid").id = id
    }

    // The device id collectDeviceId finds on a phone by maker and brand; the provider is picked anew unless cached.
    fun deviceId(maker: String, brand: String = maker, cached: Boolean = false): String? {
        // If this were left set, the provider chosen by an earlier call would answer again;
        // deviceIdSupportFallbackAndCache passes cached = true to show that.
        if (!cached) IdProviderCache.provider = null
        // Cleared so that a null result means no provider answered, not a value left over from an
        // earlier call.
        DeviceIdentity.current.deviceId = null
        ShadowBuild.setManufacturer(maker)
        ShadowBuild.setBrand(brand)
        AppsFlyerEventListener.collectDeviceId(app)
        return DeviceIdentity.current.deviceId
    }

    @Test
    fun eventTrackerRouting() {
        start()
        send("initAdjust", adj)
        send("initAppsFlyer", af)
        // The event with a bogus name and the event with no TrackerName must reach neither
        // tracker, and type sends firstOpen to exactly one of them: Adjust logs it as fo001, and
        // AppsFlyer receives it with its type field kept.
        for (e in listOf(""""TrackerName":"bogus"""", """"x":"y"""", """"TrackerName":"firstOpen","type":"Adjust"""",
            """"TrackerName":"firstOpen","type":"AppsFlyer""""))
            send("eventTracker", "{$e,\"k\":\"route\"}")
        fun appsFlyer() = afEvents().filter { it["k"] == "route" }.map { "${it["TrackerName"]}/${it["type"]}" }
        assertTrue(until { adjustEvents().isNotEmpty() && appsFlyer().isNotEmpty() })
        // Waiting past the first arrivals means a late duplicate or misrouted event would still
        // break the exact-list checks below.
        idle(300)
        assertEquals(listOf("fo001"), adjustEvents())
        assertEquals(listOf("firstOpen/AppsFlyer"), appsFlyer())
    }

    @Test
    fun adjustEventTokenRevenueDeduplication() {
        start()
        send("initAdjust", adj)
        send("eventTracker", """{"TrackerName":"deposit","af_revenue":"9.99","af_currency":"USD","deduplicationId":"o-1"}""")
        assertTrue(until { adjustEvents().size == 1 })
        // An unparsable af_revenue makes the deposit send no Adjust event at all, so the count
        // only reaches 2 through the login event.
        send("eventTracker", """{"TrackerName":"deposit","af_revenue":"x","af_currency":"USD"}""")
        send("eventTracker", """{"TrackerName":"login","af_revenue":"1"}""")
        assertTrue(until { adjustEvents().size == 2 })
        idle(300)
        val (deposit, login) = adjustLog("event")
        // 9.99 is sent as 9.99000, five decimals, followed by the currency and the deduplication
        // id. The login event carries neither revenue nor currency, since its token is followed
        // directly by external_device_id.
        assertTrue(deposit, "event_token=dep001 revenue=9.99000 currency=USD deduplication_id=o-1 external_device_id=" in deposit)
        assertTrue(login, "event_token=log001 external_device_id=" in login)
        assertEquals(2, adjustEvents().size)
    }

    @Test
    fun appsFlyerRevenueFields() {
        start()
        send("initAppsFlyer", af)
        send("eventTracker", """{"TrackerName":"deposit","k":"rev1","revenue":"2.5","af_revenue":"x"}""")
        send("eventTracker", """{"TrackerName":"deposit","k":"rev2","revenue":"","af_revenue":7}""")
        assertTrue(until { afEvents().count { it["k"] in setOf("rev1", "rev2") } == 2 })
        val events = afEvents().associateBy { it["k"] }
        // The string "2.5" arrives as the number 2.5, and the unparsable "x" arrives as 0.0. In
        // the second event, the empty revenue and the numeric 7 pass through unchanged.
        assertEquals(listOf(2.5, 0.0), listOf(events["rev1"]!!["revenue"], events["rev1"]!!["af_revenue"]))
        assertEquals(listOf("", 7), listOf(events["rev2"]!!["revenue"], events["rev2"]!!["af_revenue"]))
    }

    @Test
    @Config(qualifiers = "mcc999")
    fun trackingUrlQuery() {
        Phone.adIdService(app) { gaid }
        start()
        fun tracked(url: String): String {
            loads.clear()
            act.loadUrl(url, emptyMap())
            assertTrue(until { loads.isNotEmpty() })
            return loads.single()
        }
        // The URL holds an empty pair between &&, old ad-id parameters (one with a percent-encoded
        // name), ordinary pairs with raw encoding, and a fragment, so the test shows what is
        // stripped, what is kept and where new pairs go.
        val entry = "https://h.example/p?a=1&&gps_adid=old&%61did=x&idfa=y&ad_app_token=t&b=%20#frag"
        gaid = "g-1"
        app.adjustSession = CompletableDeferred("ad-1")
        // With an ad id and an Adjust session, the empty pair and every old tracking pair are
        // dropped, a and b keep their order and raw %20, and ad_app_token, gps_adid and adid are
        // appended before the fragment.
        assertEquals("https://h.example/p?a=1&b=%20&ad_app_token=uat0ken9xk2m&gps_adid=g-1&adid=ad-1#frag", tracked(entry))
        gaid = "00000000-0000-0000-0000-000000000000"
        // With this ad id, the tracking pairs are still stripped but none is appended, so only a,
        // b and the fragment are left.
        assertEquals("https://h.example/p?a=1&b=%20#frag", tracked(entry))
        gaid = null
        app.adjustSession = null
        // With neither source set, adid is still removed, and a query that ends up empty loses its
        // "?".
        assertEquals("https://h.example/p#frag", tracked("https://h.example/p?adid=1#frag"))
    }

    @Test
    fun domainRaceRetriesAndFirstReachableWins() {
        start()
        var requests = 0
        // The domain answers 503 to its first request and 200 afterwards, so the load has to retry
        // it; requests == 2 shows exactly one retry.
        val flaky = Hosts.serve("flaky") { Triple(if (requests++ == 0) 503 else 200, "", "") }
        config("webview", flaky)
        load()
        assertTrue(last, Regex("https://$flaky/\\?t=\\d+").matches(last))
        assertEquals(2, requests)
        // This domain is listed first but answers only after a second, so the quicker "up" domain
        // must win the race.
        val slow = Hosts.serve("slow") { Thread.sleep(1000); Triple(200, "", "") }
        val (fast) = Hosts.domains(listOf("up"))
        config("webview", slow, fast)
        load()
        assertTrue(last, last.startsWith("https://$fast/?t="))
    }

    @Test
    fun domainRaceFallsBackWhenNoneAnswers() {
        // One domain refuses connections and the other always answers 503, so the race has no
        // winner.
        config("webview", *Hosts.domains(listOf("down", "503")).toTypedArray())
        start()
        // The 503 domain is asked three times before the load gives up on it.
        assertTrue(until { Hosts.log.count { "domain(503)" in it } == 3 })
        later(15_000)
        // Once the time given to later has passed, the fallback URL is loaded, and it also becomes
        // the entry URL.
        assertTrue(until { last == "https://fallback.example/" })
        assertEquals(last, act.entryUrl)
    }

    @Test
    fun configFailureOrEmptyGroupLoadsDefault() {
        start()
        val (up) = Hosts.domains(listOf("up"))
        val failing = "https://" + Hosts.serve("config") { Triple(500, "", "") }
        // Four ways the config can fail: an unreachable URL, a server answering 500, the right
        // group with no addresses, and addresses only under another group. Each must end on the
        // default entry URL.
        for (set in listOf({ System.setProperty("agent.config.url", closed) }, { System.setProperty("agent.config.url", failing) },
            { config("webview") }, { config("other", up) })) {
            set()
            // Both are reset so each round's assertions see that round's load, not the previous
            // one's.
            act.entryUrl = ""
            view.loadUrl("about:blank")
            load()
            assertEquals("https://entry.example/?ch=app", last)
            assertEquals(last, act.entryUrl)
        }
    }

    @Test
    fun reachabilityStatusRanges() {
        val (target) = Hosts.domains(listOf("up"))
        // The check counts the 302 as reachable without following it; the final assertion shows
        // the up domain was never requested.
        val redirect = Hosts.serve("redirect") { it.responseHeaders.add("Location", "https://$target/"); Triple(302, "", "") }
        val domains = listOf(redirect) + Hosts.domains(listOf("204", "399", "400", "503", "down"))
        val reachable = domains.map { runBlocking { DomainReachabilityCheck(it, "ua").check() } }
        // Reading the order: 302, 204 and 399 are reachable, while 400, 503 and a closed port are
        // not.
        assertEquals(listOf(true, true, true, false, false, false), reachable)
        assertTrue(Hosts.log.none { "domain(up)" in it })
    }

    @Test
    fun deviceIdMakerOrder() {
        listOf("meizu", "xiaomi", "huawei", "oppoalt").forEach { svc(it, it) }
        // Maker MEIZU with brand Xiaomi is answered by the meizu service, not the xiaomi one.
        assertEquals("meizu", deviceId("MEIZU", "Xiaomi"))
        // With no honor service registered, an HONOR phone falls back to huawei; once honor
        // exists, it is preferred.
        assertEquals("huawei", deviceId("HONOR"))
        // No provider is registered for "oppo", so an OPPO phone falls back to oppoalt.
        assertEquals("oppoalt", deviceId("OPPO"))
        svc("honor", "honor")
        assertEquals("honor", deviceId("HONOR"))
    }

    @Test
    fun deviceIdSupportFallbackAndCache() {
        // With no provider registered at all, no id is found and the result stays null.
        assertNull(deviceId("Xiaomi"))
        svc("alt", "a")
        // A Xiaomi phone without a xiaomi service uses alt, and common is preferred over alt once
        // it exists.
        assertEquals("a", deviceId("Xiaomi"))
        svc("common", "c")
        assertEquals("c", deviceId("Xiaomi"))
        svc("samsung", "s")
        // The cached provider keeps answering even after the maker changes to samsung; only a
        // fresh pick finds the samsung service.
        assertEquals("c", deviceId("samsung", cached = true))
        assertEquals("s", deviceId("samsung"))
    }

    @Test
    fun uuIdIsMd5HexOrEmpty() {
        DeviceIdentity.current.deviceId = "a"
        // uuID is the MD5 of the device id as 32 lowercase hex digits.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", AppsFlyerEventListener.uuID)
        DeviceIdentity.current.deviceId = null
        assertEquals("", AppsFlyerEventListener.uuID)
    }

    @Test
    fun webViewClientErrorRouting() {
        start()
        client.onReceivedError(view, req("https://x.example/a.js", false), error)
        client.onReceivedError(view, req("intent://x", true), error)
        client.onReceivedError(view, -2, "x", "file:///android_asset/x.html")
        client.onReceivedHttpError(view, req("https://x.example/a.js", false), null)
        assertEquals(0, dialogs())
        client.onReceivedError(view, -2, "x", "https://x.example/")
        assertEquals("Loading failed, click the button to refresh.", dialog)
        // The dialog text carries the response's status code, and -1 when no response is given.
        client.onReceivedHttpError(view, req("https://x.example/", true), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals("HTTP err status：404, click the button to refresh.", dialog)
        client.onReceivedHttpError(view, req("https://x.example/", true), null)
        assertEquals("HTTP err status：-1, click the button to refresh.", dialog)
        assertEquals(3, dialogs())
    }

    @Test
    fun loadingDoneErrorPath() {
        start()
        view.alpha = 0f
        // A false flag, the string "true" and a missing body all take the error path: three
        // dialogs appear, and the view stays invisible at alpha 0.
        send("loadingDone", """{"loading":false}""")
        assertEquals("Loading failed, click the button to refresh.", dialog)
        send("loadingDone", """{"loading":"true"}""")
        send("loadingDone")
        assertEquals(3, dialogs())
        assertEquals(0f, view.alpha)
    }

    @Test
    fun screenOrientationMapping() {
        start()
        // 1 maps to landscape and 0 to full sensor; after the string "2", the orientation is still
        // full sensor.
        send("screenOrientation", """{"orientation":1}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.requestedOrientation)
        send("screenOrientation", """{"orientation":0}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, act.requestedOrientation)
        send("screenOrientation", """{"orientation":"2"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, act.requestedOrientation)
        assertEquals(2, msgs("screenOrientation").size)
    }
}
