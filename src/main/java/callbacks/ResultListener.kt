/*
 * Handles the push token task: a success sends the token to the page as {"firebaseMessaging":
 * token}, and a failure only writes an error log with the exception.
 */
package callbacks

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.ixrelia.androidapp.JSAndroid
import com.ixrelia.androidapp.MainActivity
import org.json.JSONObject

/**
 * Completion of the push token request: the token goes to the page as "firebaseMessaging".
 */
class ResultListener(private val kind: Int, private val jsAndroid: JSAndroid) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            // The cast requires the container to belong to a MainActivity; any other context
            // throws ClassCastException.
            val activity = jsAndroid.container.context as MainActivity
            activity.sendEventToWebView("firebaseMessaging", JSONObject().put("firebaseMessaging", task.result).toString())
        } else {
            Log.e("vegasAppLog", "getFirebaseMessagingToken failed", task.exception)
        }
    }
}
