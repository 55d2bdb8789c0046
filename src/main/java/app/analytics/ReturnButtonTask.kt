/*
 * A Runnable posted to the UI thread. With kind 0 it loads payload as a URL; with any other kind
 * it adds a red return button to the activity's content view. The button is tagged returnButton,
 * and that tag is checked first, so repeated runs add at most one button. Its click handler is a
 * RetryClickListener given the same payload, and the page is told about the button through a
 * createBackBtn event with an empty JSON object.
 */
package app.analytics

import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import com.ixrelia.androidapp.MainActivity
import com.ixrelia.androidapp.R

class ReturnButtonTask(
    private val activity: MainActivity,
    private val payload: String,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            // Loads the URL with no extra headers.
            0 -> activity.loadUrl(payload, emptyMap())
            // Any other kind adds the return button once, top-left over the content view
            else -> {
                val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
                // The tag lookup searches the whole content tree, so a button added by an earlier
                // run prevents a second one.
                if (rootView.findViewWithTag<Button>("returnButton") == null) {
                    val returnButton = Button(activity).apply {
                        this.tag = "returnButton"
                        this.text = activity.getString(R.string.auto_webview_api_49456_b94f16)
                        this.setBackgroundColor(Color.RED)
                        activity.getString(android.R.string.ok)
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            this.gravity = Gravity.TOP or Gravity.START
                            // setMargins takes pixels, so the 20 px offset differs in size across
                            // screen densities.
                            this.setMargins(20, 20, 0, 0)
                        }
                    }
                    rootView.addView(returnButton)
                    returnButton.setOnClickListener(
                        RetryClickListener(
                            activity,
                            payload = payload,
                        )
                    )
                    // Sent only when a new button was actually created.
                    activity.sendEventToWebView("createBackBtn", "{}")
                }
            }
        }
    }
}
