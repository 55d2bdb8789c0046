/*
 * Only successful conversion data reaches the page, as one JSON object string; attribution results
 * and both failure callbacks just write log lines.
 */
package listeners

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.ixrelia.androidapp.MainActivity
import org.json.JSONObject

/**
 * Conversion data reaches the page as "initAppsFlyer"; the other callbacks only log.
 */
class AppsFlyerListener(private val kind: Int, private val activity: MainActivity) : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(data: Map<String, Any>) {
        // JSONObject(map) turns the map into an object, e.g. mapOf("af_status" to "Organic") gives
        // {"af_status":"Organic"}.
        activity.sendEventToWebView("initAppsFlyer", JSONObject(data).toString())
    }

    override fun onConversionDataFail(error: String?) {
        Log.w("vegasAppLog", "AppsFlyer conversion data failed: $error")
    }

    override fun onAppOpenAttribution(data: Map<String, String>) {
        Log.d("vegasAppLog", "AppsFlyer app open attribution: $data")
    }

    override fun onAttributionFailure(error: String?) {
        Log.w("vegasAppLog", "AppsFlyer attribution failed: $error")
    }
}
