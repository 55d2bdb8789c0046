/*
 * Creates and attaches views, so it must run on the main thread. The first run builds a WebView
 * with JavaScript and DOM storage on, adds it over the whole container and stores it in
 * jsAndroid.webView, where later runs and TargetRunnable find it.
 */
package callbacks

import android.webkit.WebView
import android.widget.FrameLayout
import com.ixrelia.androidapp.JSAndroid

/**
 * openWebView: a second WebView over the page in the container, one at a time (reused), loading
 * url.
 */
class PairRunnable(
    private val kind: Int,
    private val jsAndroid: JSAndroid,
    private val url: String,
) : Runnable {
    override fun run() {
        val view = jsAndroid.webView ?: WebView(jsAndroid.container.context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            jsAndroid.container.addView(
                this,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
            jsAndroid.webView = this
        }
        view.loadUrl(url)
    }
}
