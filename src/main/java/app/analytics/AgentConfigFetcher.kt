/*
 * Downloads a configuration document over HTTP and returns its body as text. Although declared
 * suspend, HttpURLConnection blocks the calling thread, so callers run it on an IO dispatcher.
 */
package app.analytics

import java.net.HttpURLConnection
import java.net.URL

object AgentConfigFetcher {

    suspend fun fetch(): String {
        // The base URL comes from the agent.config.url system property, or the built-in default if
        // that is unset. Appending the current millis as t makes each request URL different.
        val urlString = System.getProperty("agent.config.url", "https://config.example/agent.json") + "?t=${System.currentTimeMillis()}"
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.requestMethod = "GET"
        try {
            connection.connect()
            // Only status 200 returns the body. Any other code throws with that code, and
            // disconnect in finally still runs.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                return connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                throw Exception(
                    "Config request failed: ${connection.responseCode}",
                )
            }
        } finally {
            connection.disconnect()
        }
    }
}
