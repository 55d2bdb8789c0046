/*
 * Starts a reachability probe for every host at once and returns the first host that gets through
 * the shared channel. As soon as one name is received, every probe job is cancelled.
 */
package app.analytics

import com.ixrelia.androidapp.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class DomainRaceAllTask(
    private val hosts: List<String>,
    private val activity: MainActivity,
    private val userAgent: String,
) {
    suspend fun invokeSuspend(scope: CoroutineScope): String {
        val channel = Channel<String>()

        val jobs = ArrayList<Job>(hosts.size)
        for (host in hosts) {
            jobs.add(
                scope.launch(Dispatchers.IO) {
                    DomainRaceTask(host, channel, activity, userAgent).invokeSuspend()
                },
            )
        }

        try {
            return channel.receive()
        } finally {
            for (job in jobs) job.cancel()
            channel.close()
        }
    }
}
