/*
 * Packs many unrelated jobs into one Runnable. i selects the job in run(), and the three untyped
 * slots anyToAny, anyToAny2 and anyToAny3 carry its inputs, which each branch casts back to the
 * types it expects. Each typed constructor fixes i and the slot layout. The general constructor
 * takes anyToAny3 first and i last, so callers must place values where the chosen branch casts
 * them; a wrong type fails with ClassCastException only when run executes.
 */
package app.analytics

import actions.RunnableAction
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebView
import com.appsflyer.internal.AFa1dSDK
import com.appsflyer.internal.AFc1wSDK
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.internal.measurement.s1_2
import com.google.firebase.messaging.g_2
import com.ixrelia.androidapp.MainActivity
import core.ExtraParams
import core.WorkLogger
import fonts.EmojiConfigFactory
import futures.FutureHolder
import futures.ResultCompleter
import loaders.Loader
import loaders.LoaderCallback
import model.WorkId
import model.Wrapper
import org.json.JSONObject
import work.JobProcessor
import work.JobRunner
import work.StartToken
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

class BackgroundTask : Runnable {


    // selects which job run() performs
    val i: Int
    val anyToAny: Any?
    val anyToAny2: Any?
    val anyToAny3: Any?

    constructor(anyToAny3: Any?, anyToAny: Any?, anyToAny2: Any?, i: Int) {
        this.i = i
        this.anyToAny = anyToAny
        this.anyToAny2 = anyToAny2
        this.anyToAny3 = anyToAny3
    }

    /**
     * Kind 1 puts the URL in anyToAny3 and the optional headers in anyToAny2, matching the casts
     * in branch 1.
     */
    constructor(c: MainActivity, b: String, d: MutableMap<String, String>?) {
        this.i = 1
        this.anyToAny = c
        this.anyToAny2 = d
        this.anyToAny3 = b
    }

    /**
     * Kind 4 stores the completer, the function and the cancel flag; run skips the call when the
     * flag is already set.
     */
    constructor(
        b: AtomicBoolean,
        c: ResultCompleter,
        function0: kotlin.jvm.functions.Function0<*>
    ) {
        this.i = 4
        this.anyToAny = c
        this.anyToAny2 = function0
        this.anyToAny3 = b
    }

    constructor(c: AFc1wSDK, d: Throwable, b: String) {
        this.i = 6
        this.anyToAny = c
        this.anyToAny2 = d
        this.anyToAny3 = b
    }

    /**
     * future.get() blocks until the job ends, so this runs off the main thread. An interrupted
     * wait and a failed future both count as reschedule = true.
     */
    private fun executeJob() {
        var reschedule: Boolean
        val holder = anyToAny as FutureHolder
        val runner: JobRunner = anyToAny2 as JobRunner
        val processor: JobProcessor = anyToAny3 as JobProcessor
        try {
            reschedule = holder.future.get() as Boolean
        } catch (e: InterruptedException) {
            reschedule = true
        } catch (e: ExecutionException) {
            reschedule = true
        }
        synchronized(processor.lock) {
            val id: WorkId = s1_2.c(runner.spec)
            val specId: String = id.specId
            // The worker is removed only if the registered one is this same runner instance, so a
            // newer runner for the same spec id stays registered. Listeners are notified either
            // way, while processor.lock is held.
            if (processor.findWorker(specId) === runner) {
                processor.removeWorker(specId)
            }
            WorkLogger.get().debug(
                JobProcessor.TAG,
                JobProcessor::class.java.simpleName + " " + specId + " executed; reschedule = $reschedule"
            )
            for (observer in processor.listeners) {
                observer.onJobFinished(id, reschedule)
            }
        }
    }

    override fun run() {
        when (i) {
            0 -> {
                val eventName = anyToAny3 as String
                val eventValues = anyToAny as String
                val webView: WebView? = anyToAny2 as WebView?
                try {
                    Log.d(
                        "vegasAppLog",
                        "eventWebviewCallback eventName:$eventName eventValues:$eventValues"
                    )
                    // JSONObject.quote turns both values into JavaScript string literals, so
                    // eventValues reaches onMessage as a string, not a parsed object. For example,
                    // name login with values {"a":1} gives onMessage("login","{\"a\":1}").
                    val js = String.format(
                        "javascript:window.native.onMessage(%s,%s)",
                        JSONObject.quote(eventName),
                        JSONObject.quote(eventValues)
                    )

                    // A null webView throws here, and the catch logs it instead of crashing the
                    // caller.
                    webView!!.loadUrl(js)
                } catch (e: Exception) {
                    Log.e(
                        "vegasAppLog",
                        "javascript MainActivity eventWebviewCallback failure",
                        e
                    )
                }
            }
            1 -> {
                val activity = anyToAny as MainActivity?
                val url = anyToAny3 as String
                // Headers may be null, in which case the URL loads with an empty header map.
                val headers = anyToAny2 as MutableMap<String, String>?
                activity!!.loadUrl(url, headers ?: emptyMap())
            }
            2 -> {
                val source = anyToAny3 as Loader

                val callback: LoaderCallback = anyToAny as LoaderCallback

                val threadPoolExecutor = anyToAny2 as ThreadPoolExecutor
                // Any failure, including no font provider on the device, goes to callback.onFailed
                // and shuts down the executor. On success the executor is left running for the
                // load.
                try {
                    val config = EmojiConfigFactory.create(source.appContext)
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val metadataLoader = config.a
                    synchronized(metadataLoader.d) {
                        metadataLoader.p = threadPoolExecutor
                    }
                    config.a.a(androidx.emoji2.text.h_2(callback, threadPoolExecutor))
                } catch (error: Throwable) {
                    callback.onFailed(error)
                    threadPoolExecutor.shutdown()
                }
            }
            3 -> {
                val completer = anyToAny as ResultCompleter
                val atomicBoolean = anyToAny3 as AtomicBoolean
                val action = anyToAny2 as RunnableAction
                // When the cancel flag is set, the completer is left untouched: neither completed
                // nor failed.
                if (!atomicBoolean.get()) {
                    try {
                        action.invoke()
                        completer.complete(null)
                    } catch (error: Throwable) {
                        completer.fail(error)
                    }
                }
            }
            4 -> {
                val completer = anyToAny as ResultCompleter
                val cancelled = anyToAny3 as AtomicBoolean
                val function0 = anyToAny2 as kotlin.jvm.functions.Function0<*>
                if (!cancelled.get()) {
                    try {
                        completer.complete(function0.invoke())
                    } catch (error: Throwable) {
                        completer.fail(error)
                    }
                }
            }
            5 -> {
                val context = anyToAny as Context
                val intent = anyToAny2 as Intent
                val appsFlyerSdk = anyToAny3 as AFa1dSDK
                AFa1dSDK.f(appsFlyerSdk, context, intent)
            }
            6 -> {
                val error = anyToAny2 as Throwable
                val message = anyToAny3 as String?
                val appsFlyerSdk = anyToAny as AFc1wSDK
                AFc1wSDK.a(appsFlyerSdk, error, message)
            }
            7 -> {
                val intent = anyToAny as Intent
                val completion = anyToAny2 as TaskCompletionSource<Any?>
                val messagingService = anyToAny3 as g_2
                // setResult sits in finally, so the task completes even when handleIntent throws,
                // though the exception still escapes run.
                try {
                    messagingService.handleIntent(intent)
                } finally {
                    completion.setResult(null)
                }
            }
            8->{
                executeJob()
            }
            else -> {
                // Any i not matched above starts the job on the wrapped JobProcessor.
                val wrapper = anyToAny3 as Wrapper
                (wrapper.target as JobProcessor).startWork(anyToAny as StartToken, anyToAny2 as ExtraParams)
            }

        }
    }
}
