/*
 * With no stored WebView it returns at once, so repeated closes do nothing; clearing the reference
 * makes the next open build a new view.
 */
package callbacks

import com.ixrelia.androidapp.JSAndroid

/**
 * closeWebView: removes the WebView opened by PairRunnable and destroys it.
 */
class TargetRunnable(private val kind: Int, private val jsAndroid: JSAndroid) : Runnable {
    override fun run() {
        val view = jsAndroid.webView ?: return
        jsAndroid.container.removeView(view)
        view.destroy()
        jsAndroid.webView = null
    }
}
