/*
 * Ties the main WebView's page lifecycle to the activity. Each page start restarts a 30 s loading
 * timeout while the view is still hidden (alpha 0). A page commit, or a full finish while the view
 * is hidden, posts WebViewTask kind 3 to dismiss the native loading screen. Main-frame failures
 * show the activity's refresh dialog. Every navigation is first offered to
 * activity.openExternalScheme, and a true result stops the WebView from loading it.
 */
package app.analytics

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixrelia.androidapp.MainActivity

class MainWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun onPageCommitVisible(view: WebView, url: String?) {
        super.onPageCommitVisible(view, url)
        Log.i("vegasAppLog", "Main page committed; dismissing native loading")
        // Posted on every commit, with no alpha or progress check.
        activity.runOnUiThread(WebViewTask(activity, 3))
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // A finish only counts at 100% progress while the view is still hidden. Later finishes
        // after the view is shown post nothing.
        if (view.progress == 100 && view.alpha == 0f) {
            Log.i("vegasAppLog", "Main page finished; dismissing native loading")
            activity.runOnUiThread(WebViewTask(activity, 3))
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.i("vegasAppLog", "Main page started: ${url?.substringBefore('?')}")

        // Restart the loading timeout while the web view is still hidden
        activity.mainHandler.removeCallbacks(activity.timeoutRunnable)
        if (view.alpha == 0f) {
            // The removal above runs on every start. Once the view is visible, a new page start
            // therefore only cancels the pending timeout and does not start a new one.
            activity.mainHandler.postDelayed(activity.timeoutRunnable, 30000)
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Subresource failures, and URIs that isHttpUri rejects, are ignored.
        if (request.isForMainFrame && activity.isHttpUri(request.url)) {
            activity.showErrorDialog("Loading failed, click the button to refresh.")
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame == true) {
            // A missing response shows status -1 in the message.
            val message = "HTTP err status：${errorResponse?.statusCode ?: -1}, click the button to refresh."
            activity.showErrorDialog(message)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return activity.openExternalScheme(request.url)
    }

    /**
     * The string overload turns the URL into a Uri first. A null URL returns false, which lets the
     * WebView handle it.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        return if (url != null) {
            val uri = Uri.parse(url)
            activity.openExternalScheme(uri)
        } else {
            false
        }
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)

        val failingUri = failingUrl?.let { Uri.parse(it) }

        // This overload has no main-frame flag, so any failing URL that isHttpUri accepts shows
        // the dialog. A null failingUrl reaches isHttpUri as null.
        if (activity.isHttpUri(failingUri)) {
            activity.showErrorDialog("Loading failed, click the button to refresh.")
        }
    }
}
