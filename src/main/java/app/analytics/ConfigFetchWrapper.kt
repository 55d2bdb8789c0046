/*
 * Runs AgentConfigFetcher.fetch on Dispatchers.IO so its blocking network call stays off the
 * caller's thread. The text or the exception is passed through unchanged.
 */
package app.analytics

import com.ixrelia.androidapp.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigFetchWrapper(private val activity: MainActivity) {

    suspend fun fetch(): String {
        val result =
            withContext(Dispatchers.IO) {
                AgentConfigFetcher.fetch()
            }
        return result
    }
}
