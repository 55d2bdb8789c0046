/*
 * Groups API 26 calls; callers must check the SDK level, since NotificationChannel and
 * importantForAutofill do not exist on older releases.
 */
package platform

import android.app.NotificationChannel
import android.app.NotificationManager
import android.view.View
import android.webkit.WebView

/**
 * API 26 helpers: the notification channel and the WebView's autofill setting.
 */
object NotificationChannelFactory {
    // create needs no set-up.
    fun init() {}

    /**
     * Default importance lets notifications make sound but not pop up as heads-up.
     */
    fun create(id: String, name: String): NotificationChannel =
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)

    // No form data kept: autofill off for the WebView and its content.
    fun configure(webView: WebView) {
        webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }
}
