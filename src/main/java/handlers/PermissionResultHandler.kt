/*
 * Receives the permission-to-granted map of a multiple-permission request and only logs each pair,
 * so neither grant nor denial changes behaviour here; an empty map logs nothing.
 */
package handlers

import android.util.Log
import androidx.activity.result.ActivityResultCallback
import com.ixrelia.androidapp.MainActivity

/**
 * Result of MainActivity's permission request: each permission's answer is logged.
 */
class PermissionResultHandler(
    private val kind: Int,
    private val activity: MainActivity,
) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        for ((permission, granted) in result) {
            Log.d("vegasAppLog", "Permission $permission granted: $granted")
        }
    }
}
