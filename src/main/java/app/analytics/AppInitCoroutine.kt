/*
 * Waits for the application's adjustSession and returns its result. When no session exists, the
 * safe call makes the result null without suspending.
 */
package app.analytics

import com.ixrelia.androidapp.GlobalApplication
import com.ixrelia.androidapp.MainActivity

class AppInitCoroutine(private val activity: MainActivity) {

    suspend fun run(): String? {
        val adjustSession = (activity.application as GlobalApplication).adjustSession
        val result = adjustSession?.await()
        return result
    }
}
