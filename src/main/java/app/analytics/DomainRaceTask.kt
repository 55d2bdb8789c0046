/*
 * Probes one host up to three times and, on the first success, offers the host name to the shared
 * race channel.
 */
package app.analytics

import android.util.Log
import com.ixrelia.androidapp.MainActivity
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal class DomainRaceTask(
    private val host: String,
    private val channel: Channel<String>,
    private val activity: MainActivity,
    private val userAgent: String,
) {
    suspend fun invokeSuspend() {
        var t = 0
        while (t < 3) {
            val result =
                withTimeoutOrNull(4500L) {
                    DomainProbeTask(activity, host, userAgent).invokeSuspend()
                }

            if (result == true) {
                Log.i("DomainCheck", "✅ 竞速成功: $host")

                channel.trySend(host)
                return
            }

            // Pauses only between attempts, so the worst case is three 4500 ms timeouts plus two
            // 500 ms pauses, 14500 ms in total.
            if (t < 2) delay(500L)

            t++
        }
        Log.w("DomainCheck", "❌ 竞速失败: $host")
    }
}
