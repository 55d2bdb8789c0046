/*
 * Checks MeasurementClient, BackgroundTask kinds 3 and 4 and
 * AppsFlyerEventListener.externalGuidFile against small fakes. A shared completer appends every
 * value or error a task delivers to done, so each test reads the outcome, in order, from that one
 * list. Manager plays the measurement service: each suspend call records its argument in a set or
 * throws. futures fires the same seven client calls for both the success test and the failure
 * test, and each resulting future is awaited for at most five seconds.
 */
package com.ixrelia.androidapp

import actions.RunnableAction
import android.net.Uri
import android.view.InputEvent
import android.view.MotionEvent
import app.analytics.AppsFlyerEventListener
import app.analytics.BackgroundTask
import app.measurement.MeasurementClient
import androidx.privacysandbox.ads.adservices.measurement.DeletionRequest
import androidx.privacysandbox.ads.adservices.measurement.MeasurementManager
import androidx.privacysandbox.ads.adservices.measurement.SourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebSourceParams
import androidx.privacysandbox.ads.adservices.measurement.WebSourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebTriggerParams
import androidx.privacysandbox.ads.adservices.measurement.WebTriggerRegistrationRequest
import futures.ResultCompleter
import java.time.Instant
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

// The library-style calls (MeasurementClient, BackgroundTask kinds 3 and 4, externalGuidFile) and their rules.
class LibraryTest : AppTest() {
    /**
     * JUnit makes a new test instance for each method, so done starts empty in every test and is
     * compared whole: any extra delivery fails the assertion.
     */
    val done = ArrayList<Any?>()
    /**
     * Errors are stored as the Throwable itself rather than a message, which lets the throwing
     * test check them with assertSame.
     */
    val completer = object : ResultCompleter {
        override fun complete(value: Any?) { done.add(value) }
        override fun fail(error: Throwable) { done.add(error) }
    }
    /**
     * A single instance, so the tests can check that the very object thrown comes back, not just
     * one with an equal message.
     */
    val boom = IllegalStateException("boom")

    // Kind 4 through its own constructor (it takes the JVM interface, not a Kotlin function type).
    fun kind4(cancelled: Boolean, f: () -> Any?) =
        BackgroundTask(AtomicBoolean(cancelled), completer, object : kotlin.jvm.functions.Function0<Any?> { override fun invoke() = f() })
    /**
     * The trailing 3 picks the kind. The runnable returns nothing, and the completion value that
     * follows it is null: done ends ["v", "ran", null] after kind 4 gives "v" and the kind 3 body
     * adds "ran".
     */
    fun kind3(cancelled: Boolean, f: () -> Unit) = BackgroundTask(AtomicBoolean(cancelled), completer, RunnableAction(f), 3)

    // The measurement service: records each call, or throws boom when failing.
    class Manager(val failing: Boolean) : MeasurementManager() {
        // It is a set so the check ignores the order the calls arrive in, and it is synchronized
        // because the calls need not come from the test thread.
        val calls: MutableSet<Any?> = Collections.synchronizedSet(HashSet())
        // A failing manager throws before recording anything, so its calls stay empty.
        fun call(what: Any?) { if (failing) throw IllegalStateException("boom"); calls.add(what) }
        override suspend fun deleteRegistrations(deletionRequest: DeletionRequest) = call(deletionRequest)
        // The 1 returned here is the first result measurementClient expects; the other six
        // overrides return Unit.
        override suspend fun getMeasurementApiStatus(): Int { call("status"); return 1 }
        override suspend fun registerWebSource(request: WebSourceRegistrationRequest) = call(request)
        // The Uri and the event are recorded as a pair, so the test can see that both arrived
        // together, whether the event is a real one or null.
        override suspend fun registerSource(attributionSource: Uri, inputEvent: InputEvent?) = call(attributionSource to inputEvent)
        override suspend fun registerTrigger(trigger: Uri) = call(trigger)
        override suspend fun registerWebTrigger(request: WebTriggerRegistrationRequest) = call(request)
        override suspend fun registerSource(request: SourceRegistrationRequest) = call(request)
    }

    val site: Uri = Uri.parse("https://r.example/")
    /**
     * The request only has to reach the manager equal to itself; the range from Instant.MIN to
     * Instant.MAX covers every time.
     */
    val deletion = DeletionRequest(DeletionRequest.DELETION_MODE_ALL, DeletionRequest.MATCH_BEHAVIOR_DELETE, Instant.MIN, Instant.MAX)
    val webRequest = WebSourceRegistrationRequest(listOf(WebSourceParams(site, false)), site)
    val webTrigger = WebTriggerRegistrationRequest(listOf(WebTriggerParams(site, false)), site)
    val appRequest = SourceRegistrationRequest(listOf(site))
    /**
     * The order of this list matters: results are compared with [1, Unit, Unit, Unit, Unit, Unit,
     * Unit], so the status call must stay first.
     */
    fun futures(client: MeasurementClient, source: Uri, event: InputEvent?, trigger: Uri) = listOf(
        client.getMeasurementApiStatus(), client.deleteRegistrations(deletion), client.registerWebSource(webRequest),
        client.registerSource(source, event), client.registerTrigger(trigger), client.registerWebTrigger(webTrigger),
        client.registerSource(appRequest),
    )

    @Test
    fun measurementClient() {
        val manager = Manager(false)
        val (source, trigger) = listOf(Uri.parse("https://s.example/"), Uri.parse("https://t.example/"))
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        // The timeout turns a future that never completes into a failure after five seconds
        // instead of a hung test.
        val results = futures(MeasurementClient(manager), source, event, trigger).map { it.get(5, SECONDS) }
        assertEquals(listOf(1) + List(6) { Unit }, results)
        // Each request reaches the manager as given.
        assertEquals(setOf("status", deletion, webRequest, source to event, trigger, webTrigger, appRequest), manager.calls)
    }

    @Test
    fun measurementClientFailure() {
        // Uri.EMPTY and a null event are enough here, because the failing manager throws before it
        // uses its arguments.
        for (future in futures(MeasurementClient(Manager(true)), Uri.EMPTY, null, Uri.EMPTY)) {
            val e = runCatching { future.get(5, SECONDS) }.exceptionOrNull()
            // The manager's exception reaches the caller wrapped in ExecutionException, with its
            // message kept on the cause. If a future succeeded, e would be null, the cast would
            // throw and the test would fail.
            assertEquals("boom", (e as ExecutionException).cause!!.message)
        }
    }

    @Test
    fun backgroundTaskRunsIntoCompleter() {
        kind4(false) { "v" }.run()
        kind3(false) { done.add("ran") }.run()
        assertEquals(listOf("v", "ran", null), done)
    }

    @Test
    fun backgroundTaskFlagSetOrThrowing() {
        // With the flag already true, neither kind runs its function or touches the completer, so
        // done stays empty.
        kind4(true) { done.add("ran") }.run()
        kind3(true) { done.add("ran") }.run()
        assertEquals(emptyList<Any>(), done)
        // Each throw goes to fail exactly once and nothing is completed after it, so the two tasks
        // leave two entries, both the same boom.
        kind4(false) { throw boom }.run()
        kind3(false) { throw boom }.run()
        assertEquals(2, done.size)
        done.forEach { assertSame(boom, it) }
    }

    @Test
    fun externalGuidFile() {
        assertNull(AppsFlyerEventListener.externalGuidFile(app))
    }
}
