// Stands for the servers the app talks to: the config server and the domains it lists, and Adjust's
// server. Each is a small HTTPS server on localhost with a certificate made at run time that the run
// trusts; what they receive is written to `log`.
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

object Hosts {
    val log = LinkedBlockingQueue<String>()
    private val servers = ArrayList<HttpsServer>()
    private var ssl: SSLContext? = null

    // Self-signed certificate for localhost (keytool into target/), trusted by this JVM's HttpsURLConnection.
    private fun ssl(): SSLContext = ssl ?: run {
        val pw = "localhost".toCharArray()
        val file = File("target/localhost.p12").apply { parentFile.mkdirs(); delete() }
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "localhost",
            "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "localhost")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply { file.inputStream().use { load(it, pw) } }
        val trust = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null) }
        trust.setCertificateEntry("localhost", keys.getCertificate("localhost") as X509Certificate)
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(keys, pw) }
        val tmf = TrustManagerFactory.getInstance("PKIX").apply { init(trust) }
        SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(kmf.keyManagers, tmf.trustManagers, SecureRandom())
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            ssl = this
        }
    }

    // An HTTPS server on a free port; answer gives (status, body, note for the log) for each request.
    fun serve(name: String, answer: (HttpExchange) -> Triple<Int, String, String>): String {
        val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl())
        server.createContext("/") { ex ->
            val (status, body, note) = try { answer(ex) } catch (e: Exception) { Triple(500, "", e.toString()) }
            log.add("$name <- ${ex.requestMethod} ${ex.requestURI.path} -> $status $note")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers.add(server)
        return "localhost:${server.address.port}"
    }

    // One domain per kind: "up" answers 200, a number answers with that status, "down" is a closed port.
    fun domains(kinds: List<String>): List<String> = kinds.filter { it.isNotEmpty() && it != "none" }.map { kind ->
        if (kind == "down") "localhost:" + ServerSocket(0).use { it.localPort }
        else serve("domain($kind)") { Triple(kind.toIntOrNull() ?: 200, "<html>page</html>", "(${it.requestURI.query})") }
    }

    // The config server: the group named groupKey lists the addresses, at any path. Returns its URL.
    fun config(groupKey: String, addrs: List<String>): String {
        val json = JSONObject().put(groupKey, JSONObject().put("addr", JSONArray(addrs)))
        return "https://" + serve("config-server") { Triple(200, json.toString(), json.toString()) } + "/agent.json"
    }

    // Adjust's server: records each package and gives every install (android_uuid) one adid.
    fun adjust(): String {
        val adids = ConcurrentHashMap<String, String>()
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'Z", Locale.US)
        return "https://" + serve("adjust-server") { ex ->
            val form = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString() else ex.requestURI.rawQuery ?: ""
            val p = form.split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val adid = adids.getOrPut(p["android_uuid"] ?: p["app_token"] ?: "") { (1..32).joinToString("") { "%x".format((0..15).random()) } }
            val kind = ex.requestURI.path.trim('/')
            val signed = ex.requestHeaders.getFirst("Authorization")?.contains(com.adjust.sdk.sig.Signer.digest(p)) == true
            val shown = listOf("app_token", "event_token", "revenue", "currency", "deduplication_id", "external_device_id").filter { it in p }
            val answer = JSONObject().put("message", "$kind tracked").put("timestamp", time.format(Date())).put("adid", adid)
            // Every install is attributed Organic here, whatever the request carries, unlike
            // Adjust's server, which attributes each install by its source.
            if (kind == "attribution") answer.put("attribution", JSONObject().put("tracker_token", "organic").put("tracker_name", "Organic").put("network", "Organic"))
            Triple(200, answer.toString(), "signed=$signed " + shown.joinToString(" ") { "$it=${p[it]}" } + " -> adid $adid")
        }
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
    }
}
