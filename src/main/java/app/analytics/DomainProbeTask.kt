package app.analytics

import com.ixrelia.androidapp.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DomainProbeTask(
    private val activity: MainActivity,
    private val host: String,
    private val path: String,
) {
    /**
     * Runs DomainReachabilityCheck for host and path on the IO dispatcher, off the caller's
     * thread.
     */
    suspend fun invokeSuspend(): Any? =
        withContext(
            Dispatchers.IO,
        ) { DomainReachabilityCheck(host, path).check() as Boolean? }
}
