/*
 * Probes one domain with a single HTTPS GET to its root and reports whether it is reachable. Every
 * failure kind is logged with its elapsed time and becomes false, so no exception leaves check.
 * Although declared suspend, the request blocks the current thread for up to about 5 s to connect
 * plus 5 s to read.
 */
package app.analytics

import android.util.Log
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class DomainReachabilityCheck(
    private val domain: String,
    private val userAgent: String,
) {

    suspend fun check(): Boolean {
        val startTime = System.currentTimeMillis()
        val timestamp = startTime

        // The ping query carries the start millis, so every probe URL differs and each check asks
        // the server afresh.
        val url = URL("https://$domain/?ping=$timestamp")
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            connectTimeout = 5000
            readTimeout = 5000
            requestMethod = "GET"
            // Redirects are not followed, so a 3xx is judged by this host's own reply even if its
            // target is unreachable.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            setRequestProperty("Cache-Control", "no-cache")
        }

        return try {
            connection.connect()

            val responseCode = connection.responseCode
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            // 2xx and 3xx responses count as reachable
            val isAvailable = responseCode in 200..399
            // For example, a 404 or 500 falls outside 200..399, is logged as an HTTP error and
            // returns false.
            if (!isAvailable) {
                Log.w("DomainCheck", "❌ HTTP错误: $domain - HTTP $responseCode (${duration}ms)")
            }
            isAvailable
        } catch (e: UnknownHostException) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            Log.e("DomainCheck", "❌ DNS解析失败: $domain (${duration}ms) - ${e.message}")
            false
        } catch (e: SocketTimeoutException) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            Log.e("DomainCheck", "⏱️ 连接超时: $domain (${duration}ms) - ${e.message}")
            false
        } catch (e: SSLException) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            Log.e("DomainCheck", "🔒 SSL证书错误: $domain (${duration}ms) - ${e.message}")
            false
        } catch (e: ConnectException) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            Log.e("DomainCheck", "🔌 连接被拒绝: $domain (${duration}ms) - ${e.message}")
            false
        } catch (e: Exception) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            Log.e("DomainCheck", "⚠️ 域名检测异常: $domain (${duration}ms) - ${e.javaClass.simpleName}: ${e.message}")
            false
        } finally {
            // Runs on every path, including after any caught exception.
            connection.disconnect()
        }
    }
}
