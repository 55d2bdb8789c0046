/*
 * Runs one of several WebView steps on MainActivity, chosen by i: a load-timeout check, removing
 * the return button, a full cache wipe followed by a fresh reload, revealing the loaded page, and
 * a fallback to the default URL. The wipe hands its reload to BackgroundTask kind 1. The fallback
 * ends by running kind 3 on the UI thread. All steps share the activity's webView, entryUrl and
 * loading views.
 */
package app.analytics

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.widget.FrameLayout
import com.ixrelia.androidapp.MainActivity
import com.ixrelia.androidapp.R
import java.io.File

class WebViewTask(val activity: MainActivity, val i: Int) : Runnable {
    override fun run() {
        when (i) {
            0 -> {
                // The error dialog appears only if the page is still fully transparent, meaning it
                // has not been revealed, and the activity is neither finishing nor destroyed.
                if (activity.webView?.alpha == 0f && !activity.isFinishing && !activity.isDestroyed) {
                    Log.w("vegasAppLog", "Initial page load timed out before becoming visible")
                    activity.showErrorDialog("Loading timed out, click the button to refresh.")
                }
            }
            1 -> {
                // Remove the return button from the root layout.
                val rootLayout = activity.findViewById<FrameLayout>(android.R.id.content)
                // The page is sent closeBackBtn only when a view tagged returnButton was actually
                // found and removed.
                if (rootLayout.findViewWithTag<View>("returnButton") != null) {
                    rootLayout.removeView(rootLayout.findViewWithTag<View>("returnButton"))
                    activity.sendEventToWebView("closeBackBtn", "{}")
                }
            }
            2 -> {
                // first: clear WebView all cache
                activity.webView?.clearCache(true)
                WebStorage.getInstance().deleteAllData()
                // removeAllCookies gets no completion callback, and flush then writes the cleared
                // cookie store.
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                activity.webView?.clearFormData()
                try {
                    val cacheDir = activity.cacheDir
                    val webViewCacheDir = File(cacheDir, "webviewCache")
                    if (webViewCacheDir.exists()) {
                        MainActivity.deleteRecursive(webViewCacheDir)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // settings
                activity.webView?.settings?.setCacheMode(WebSettings.LOAD_NO_CACHE)

                // set no-cache header
                val headers: MutableMap<String, String> =
                    mutableMapOf(
                        Pair("Cache-Control", "no-cache, no-store, must-revalidate"),
                        Pair("Pragma", "no-cache"),
                        Pair("Expires", "0")
                    )

                // Append a timestamp parameter, keeping any fragment at the end.
                var target = activity.entryUrl
                // Extract the underlying address portion to avoid adding the parameter directly after # fragments.
                val parts = MainActivity.splitFragment(target)
                // For example, an entryUrl with a query gets &_ts= plus the current milliseconds,
                // and one without gets ?_ts=. The second part from splitFragment follows the
                // timestamp.
                var base = parts.first
                var frag = parts.second
                // BackgroundTask kind 1 loads this target on the main looper 300 ms later, with
                // the no-cache headers built above.
                target =
                    if (base.contains("?")) "$base&_ts=" + System.currentTimeMillis() + frag else "$base?_ts=" + System.currentTimeMillis() + frag

                // Reload after a short delay.
                Handler(Looper.getMainLooper()).postDelayed(
                    BackgroundTask(
                        activity,
                        target,
                        headers
                    ), 300
                )
            }
            3 -> {
                // Cancels any pending post of timeoutRunnable on mainHandler before the page is
                // shown.
                activity.mainHandler.removeCallbacks(activity.timeoutRunnable)
                val view = activity.webView
                view?.alpha = 1f
                activity.webView?.setVisibility(View.VISIBLE)

                activity.progressBar?.alpha = 0f
                activity.progressBar?.visibility = View.INVISIBLE
                activity.statusText?.alpha = 0f
                activity.statusText?.visibility = View.INVISIBLE
            }
            else -> {

                // entryUrl is overwritten, so later refreshes and cache wipes also use the default
                // URL.
                activity.entryUrl = activity.getString(R.string.default_entry_url)
                Log.w("WebView", "Config failed, final fallback url: ${activity.entryUrl}")
                activity.webView!!.loadUrl(activity.entryUrl)
                Log.w("WebView", "获取配置失败或无可用域名，使用默认地址")

                // Must be executed on the main thread to modify the UI.
                activity.runOnUiThread(WebViewTask(activity, 3))
            }

        }
    }

}
