/*
 * A single Function1 whose behaviour is chosen by kind, with target holding the captured object
 * for that branch. Kind 0 forwards a JSON message to the web view when it has a string eventName.
 * Kinds 1 to 3 and the else branch are small helpers for collections, type projections and regex
 * groups. Each branch casts value and target to the types it expects, so a mismatch throws
 * ClassCastException.
 */
package app.analytics

import android.util.Log
import com.ixrelia.androidapp.MainActivity
import kotlin.Unit
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection
import org.json.JSONException
import org.json.JSONObject

class MessageHandler(
    private val kind: Int,
    private val target: Any?,
) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                val jsonMessage = value as String
                try {
                    val message = JSONObject(jsonMessage)
                    // The has check rules out a missing key, and the is String check skips numbers
                    // and objects. The whole original message is forwarded, not just eventName.
                    if (message.has("eventName")) {
                        if (message["eventName"] is String) {
                            val eventName = message["eventName"].toString()
                            activity.sendEventToWebView(eventName, jsonMessage)
                        }
                    }
                } catch (e: JSONException) {
                    Log.e("vegasAppLog", "messageLiveData: ${e.message}", e)
                }
                return Unit
            }
            1 -> {
                // The identity check prints a placeholder instead of recursing when the collection
                // contains itself.
                return if (value === target) "(this Collection)" else value.toString()
            }
            2 -> {
                val valueInternal = value as String
                val collectionInternal = target as ArrayList<String>
                collectionInternal.add(valueInternal)
                return Unit
            }
            3 -> {
                val secondInternal = value as KTypeProjection
                val firstInternal = target as TypeReference
                return secondInternal.toString()
            }
            else -> {
                val target0Internal = value as Int
                val target1Internal = target as MatchResult
                // Returns the group at index value, or null when an optional group did not match.
                // An index beyond the group count throws.
                return target1Internal.groups[target0Internal]
            }
        }
    }
}
