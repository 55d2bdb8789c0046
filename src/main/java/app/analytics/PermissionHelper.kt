/*
 * Wraps ContextCompat checks for reading external storage and reading phone state, returning the
 * platform's integer answer unchanged.
 */
package app.analytics

import android.Manifest
import android.content.Context
import androidx.core.content.ContextCompat

/** Permission checks: PackageManager.PERMISSION_GRANTED (0) when granted, else PERMISSION_DENIED. */
object PermissionHelper {
    fun checkStorageAccess(context: Context): Int =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * READ_PHONE_STATE is a runtime permission, so from API 23 on this reports denied until the
     * user grants it.
     */
    fun checkPhoneAccess(context: Context): Int =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
}
