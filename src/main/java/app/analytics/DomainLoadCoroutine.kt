/*
 * Chooses and loads the start page. It fetches the config within 10 s, parses the address list for
 * a group key taken from resources, and races those hosts for up to 15 s. It then loads either the
 * winning host or a fallback address from resources. entryUrl is set before ReturnButtonTask kind
 * 0 is posted to the UI thread to load the URL. Any exception, including a config timeout or an
 * empty address list, ends in WebViewTask kind 4 instead.
 */
package app.analytics

import android.util.Log
import com.ixrelia.androidapp.MainActivity
import com.ixrelia.androidapp.R
import kotlinx.coroutines.withTimeoutOrNull

class DomainLoadCoroutine(
    private val activity: MainActivity,
    private val userAgent: String?,
) {

    suspend fun load() {
        try {
            // withTimeoutOrNull yields null after 10000 ms, and that null is turned into an
            // exception so the catch path handles it.
            val configJson = withTimeoutOrNull(10000) {
                ConfigFetchWrapper(activity = activity).fetch()
            } ?: throw Exception("获取配置超时")
            val groupKey = activity.getString(R.string.auto_webview_api_49457_80745e)
            val addresses = activity.parseAddresses(
                configJson,
                groupKey
            )
            if (addresses.isEmpty()) {
                throw Exception(
                    "指定组(" + groupKey + ")无可用域名"
                )
            }
            val availableDomain = withTimeoutOrNull(15000) {
                DomainRaceAllTask(
                    hosts = addresses,
                    activity = activity,
                    userAgent = userAgent!!
                ).invokeSuspend(this)
            }
            // Fall back to the default address when no domain answered in time
            val finalUrl = if (availableDomain != null) {
                "https://$availableDomain/?t=${System.currentTimeMillis()}"
            } else {
                activity.getString(R.string.auto_webview_api_49458_62b8f0)
            }
            Log.w("WebView", "Final load url: $finalUrl")
            activity.entryUrl = finalUrl
            activity.runOnUiThread(ReturnButtonTask(activity, finalUrl, 0))
            // With a winning domain the method returns here. Only the fallback path goes on to
            // also post WebViewTask kind 3.
            if (availableDomain != null) {
                Log.w("WebView", "使用域名: $availableDomain")
                return
            }
            val fallbackAddress = activity.getString(R.string.auto_webview_api_49458_62b8f0)
            Log.w("WebView", "所有域名均不可访问，使用默认地址:$fallbackAddress")
            activity.runOnUiThread(WebViewTask(activity, 3))
        } catch (e: Exception) {
            e.printStackTrace()
            activity.runOnUiThread(WebViewTask(activity, 4))
        }
    }
}
