/*
 * Receives Adjust session results as both the success and the failure listener, with behaviour
 * fixed by the debugLogging flag at construction. In debug mode each outcome is only logged.
 * Otherwise a success publishes an initAdjust event through AppEvents.events, and a failure is
 * ignored.
 */
package app.analytics

import android.util.Log
import com.adjust.sdk.AdjustSessionFailure
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.OnSessionTrackingFailedListener
import com.adjust.sdk.OnSessionTrackingSucceededListener
import org.json.JSONObject

internal class AdjustSessionListener(private val debugLogging: Boolean) :
    OnSessionTrackingSucceededListener,
    OnSessionTrackingFailedListener {

    override fun onSessionTrackingSucceeded(sessionSuccessResponseData: AdjustSessionSuccess?) {
        if (debugLogging) {
            Log.i("AcmeAdjust", "Session accepted: ${sessionSuccessResponseData!!.message}")
        } else {
            // Only a listener built with debugLogging false emits the event; the payload is a
            // one-field JSON object serialized to a string.
            try {
                val json = JSONObject().apply {
                    put("eventName", "initAdjust")
                }
                AppEvents.events.postValue(json.toString())
            } catch (e: Exception) {
                Log.e("vegasAppLog", "GlobalApplication Json failure", e)
            }
        }
    }


    override fun onSessionTrackingFailed(sessionFailureResponseData: AdjustSessionFailure?) {
        if (debugLogging) {
            Log.w(
                "AcmeAdjust",
                "Session failed: ${sessionFailureResponseData!!.message}, willRetry=${sessionFailureResponseData.willRetry}",
            )
        }
    }
}
