/*
 * Records a successful topic subscription as the MessageNotification flag in the given
 * preferences; a failed task writes nothing and only logs its exception.
 */
package handlers

import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.ixrelia.androidapp.MainActivity

/**
 * subscribeToTopic's completion: success is kept so the subscription is made once; a failure is
 * retried at the next start.
 */
class TokenCompleteHandler(
    private val kind: Int,
    private val activity: MainActivity,
    private val prefs: SharedPreferences,
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            prefs.edit().putBoolean("MessageNotification", true).apply()
        } else {
            Log.w("vegasAppLog", "subscribeToTopic failed", task.exception)
        }
    }
}
