/*
 * Runs as a coroutine body that turns one named web event into an Adjust SDK event. The event name
 * picks a token from jsAndroid.eventData, and the JSON argument string supplies optional revenue
 * and a deduplication id before Adjust.trackEvent sends it. invoke builds a fresh copy through
 * create and runs invokeSuspend at once, so each call tracks at most one event and returns Unit
 * whether or not anything was sent.
 */
package app.analytics

import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixrelia.androidapp.JSAndroid
import kotlin.coroutines.Continuation
import coroutine.SuspendBlock
import org.json.JSONObject
import results.ResultHelper
import kotlinx.coroutines.CoroutineScope

class AdjustEventTracker(
    
    val jsAndroid: JSAndroid,
    
    val eventName: String,
    
    val eventArgs: String, completion: Continuation<Any?>?) :
    SuspendBlock(2,
        completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invokeSuspend(result: Any): Any {
        ResultHelper.throwOnFailure(result)
        try {
            // Events that arrive before jsAndroid reports Adjust ready are dropped here, not
            // queued.
            if (!jsAndroid.adjustReady) return Unit
            // Only these ten names are tracked, and each maps to the eventData key of the same
            // name. Any other name ends the call without sending anything.
            val tokenKey = when (eventName) {
                "startTrial" -> "startTrial"
                "withdrawSubmit" -> "withdrawSubmit"
                "withdraw" -> "withdraw"
                "register" -> "register"
                "registerSubmit" -> "registerSubmit"
                "login" -> "login"
                "depositSubmit" -> "depositSubmit"
                "firstOpen" -> "firstOpen"
                "deposit" -> "deposit"
                "redeposit" -> "redeposit"
                else -> return Unit
            }
            val token = jsAndroid.eventData.optString(tokenKey)
            val argsJson: JSONObject = jsAndroid.parseArgsJson(eventArgs)
            val event = AdjustEvent(token)
            // Revenue is set only when both keys exist and are non-null. A non-numeric af_revenue
            // makes getDouble throw, the catch below logs it, and the event is not sent. For
            // example, {"af_revenue":10.5,"af_currency":"USD"} gives revenue 10.5 in USD.
            if (argsJson.has("af_revenue")
                && !argsJson.isNull("af_revenue")
                && argsJson.has("af_currency")
                && !argsJson.isNull("af_currency")
            ) {
                val revenue: Double = argsJson.getDouble("af_revenue")
                val currency: String = argsJson.getString("af_currency")
                event.setRevenue(revenue, currency)
            }
            val deduplicationId = argsJson.optString("deduplicationId")
            // The event is still sent without a deduplication id; the missing id is only logged as
            // a warning.
            if (!deduplicationId.isNullOrBlank()) {
                event.setDeduplicationId(deduplicationId)
                Log.d("vegasAppLog", "Setting Dedup ID: $deduplicationId")
            } else {
                Log.w("vegasAppLog", "Warning: No deduplicationId found in eventValues!")
            }
            Adjust.trackEvent(event)
            Log.d("vegasAppLog", "adjust eventAdTracker success: $eventName args: $eventArgs")
        } catch (e: Exception) {
            Log.e("vegasAppLog", "adjust eventAdTracker failed: $eventName", e)
        }
        return Unit
    }

    override fun create(completion: Continuation<Any?>, value: Any?): AdjustEventTracker {
        return AdjustEventTracker(jsAndroid, eventName, eventArgs, completion)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Any?>): Any {
        return create(continuation, scope).invokeSuspend(Unit)
    }
}
