package app.analytics

import com.ixrelia.androidapp.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DomainProbeTask(
    private val activity: MainActivity,
    private val host: String,
    private val userAgent: String,
) {
    /**
     * Runs DomainReachabilityCheck for host with userAgent on the IO dispatcher, off the caller's
     * thread.
     */
    suspend fun invokeSuspend(): Boolean =
        withContext(
            Dispatchers.IO,
        ) { DomainReachabilityCheck(host, userAgent).check() }
}
