/*
 * Handles the error dialog buttons for MainActivity, with i fixed per listener. 0 reloads the
 * entry page, 1 retries when the network is available, and any other value acts as Back.
 */
package app.analytics

import android.content.DialogInterface
import com.ixrelia.androidapp.MainActivity
import com.ixrelia.androidapp.R

class DialogClickHandler(val activity: MainActivity, val i: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (i) {
            0 -> {
                // Refresh
                var url = activity.entryUrl
                // A blank entryUrl falls back to the default resource URL.
                if (url.isBlank()) url = activity.getString(R.string.default_entry_url)
                val parts = MainActivity.splitFragment(url)
                var base = parts.first
                var frag = parts.second
                // The current time goes in as _ts, added with & when a query exists or with ?
                // otherwise, before the second part from splitFragment. Each reload therefore gets
                // a distinct URL.
                val urlWithTs =
                    if (base.contains("?")) "$base&_ts=" + System.currentTimeMillis() + frag else "$base?_ts=" + System.currentTimeMillis() + frag
                // Without a WebView nothing is loaded, but the dialog is still dismissed.
                if (activity.webView != null) {
                    // load on UI thread to ensure WebView operations are on main thread
                    activity.webView!!.post(ReturnButtonTask(activity, urlWithTs, 0))
                }
                dialog?.dismiss()
            }
            1 -> {
                // Retry
                activity.startIfNetworkAvailable()
            }

            else -> {
                // Back
                activity.onBackPressed()
            }
        }
    }
}
