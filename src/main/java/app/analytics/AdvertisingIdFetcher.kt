/*
 * Turns Adjust's callback-based Google advertising ID lookup into a suspending call that returns
 * the ID, or null when the lookup throws.
 */
package app.analytics

import android.util.Log
import com.adjust.sdk.Adjust
import com.ixrelia.androidapp.MainActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AdvertisingIdFetcher(
    private val activity: MainActivity,
) {
    suspend fun invokeSuspend(): String? =
        suspendCancellableCoroutine<String?> { continuation ->
            try {
                Adjust.getGoogleAdId(activity.applicationContext) { adId ->
                    continuation.resume(adId)
                }
            } catch (e: Exception) {
                Log.i("vegasAppLog", "Advertising ID unavailable (${e.javaClass.simpleName})")
                // Guards against resuming a continuation that the callback has already resumed or
                // that was cancelled.
                if (continuation.isActive) {
                    continuation.resume(null)
                }
            }
        }
}
