/*
 * Builds the address a WebView opens from an entry URI and loads it with the given headers. run
 * starts the advertising id lookup in the background, waits up to 8 seconds for a second
 * identifier, then drops identifier parameters from the entry query. It adds the app token and the
 * non-blank identifiers only when a token and at least one identifier are present, and keeps the
 * entry's path and fragment.
 */
package app.analytics

import android.util.Log
import android.webkit.WebView
import com.ixrelia.androidapp.MainActivity
import com.ixrelia.androidapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

internal class LoadTrackingUrl(
    private val entryUri: URI,
    private val appTokenArg: String,
    private val activity: MainActivity,
    private val webView: WebView,
    private val headers: Map<String, String>,
) {
    suspend fun run(scope: CoroutineScope) {
        val appToken = appTokenArg
        // The advertising id is only looked up when there is an app token to send with it
        val gpsAdIdDeferred = scope.async { if (appToken.isEmpty()) null else withTimeoutOrNull(3000L) { withContext(Dispatchers.IO) { AdvertisingIdFetcher(activity).invokeSuspend() } } }
        // This runs on the caller's coroutine while the async lookup runs beside it; a timeout
        // gives null, and then no adid parameter is added.
        val adId = withTimeoutOrNull<String?>(8000L) { AppInitCoroutine(activity).run() }
        val entry = entryUri
        // Awaited only after the 8-second wait, so the two lookups overlap; the result is null
        // when the token is empty or the 3-second limit passes.
        val gpsAdId = gpsAdIdDeferred.await()
        val identifierKeys = TrackingParamKeys.identifierKeys
        val query = entry.rawQuery ?: ""

        // Keep the entry's own query parameters, minus any identifier parameters that are re-added below
        val params = ArrayList<String>()
        // Keys are URL-decoded only for the comparison, while kept parameters stay in raw form;
        // empty pieces from an empty query, "&&" or a trailing "&" are skipped.
        for (param in query.split('&')) if (param.isNotEmpty() && !identifierKeys.contains(URLDecoder.decode(param.substringBefore('='), "UTF-8"))) params.add(param)

        // True when either identifier is non-blank.
        val hasAdId = (gpsAdId != null && !gpsAdId.isBlank() || (adId != null && !adId.isBlank()))
        if (!appToken.isBlank() && hasAdId && gpsAdId != "00000000-0000-0000-0000-000000000000") {
            params.add("ad_app_token=" + URLEncoder.encode(appToken, "UTF-8"))
            if (gpsAdId != null && !gpsAdId.isBlank()) params.add("gps_adid=" + URLEncoder.encode(gpsAdId, "UTF-8"))
            if (adId != null && !adId.isBlank()) params.add("adid=" + URLEncoder.encode(adId, "UTF-8"))
        }

        val sb = StringBuilder()
        val entryString = entry.toString()

        // Cutting at '#' first, then '?', leaves neither the old query nor the fragment in the
        // base.
        sb.append(entryString.substringBefore('#').substringBefore('?'))
        // The "?" prefix appears only when there is a parameter, so ["a=1","b=2"] gives
        // "?a=1&b=2".
        if (!params.isEmpty()) sb.append(params.joinToString("&", "?"))
        val frag = entry.rawFragment; if (frag != null) sb.append('#').append(frag)
        val url = sb.toString()

        // Logs only when both the resource flag and the platform log level allow it.
        if (activity.resources.getBoolean(R.bool.log_entry_url) && Log.isLoggable("Bet77ProURL", Log.DEBUG)) Log.d("Bet77ProURL", url)
        webView.loadUrl(url, headers)
    }
}
