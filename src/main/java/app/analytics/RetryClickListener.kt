/*
 * Each tap builds a new ReturnButtonTask of kind 0 with the stored payload and runs it at once on
 * the clicking thread.
 */
package app.analytics

import android.view.View
import com.ixrelia.androidapp.MainActivity

/**
 * The return button's tap loads the address the page gave to createBackBtn.
 */
class RetryClickListener(private val activity: MainActivity, private val payload: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        ReturnButtonTask(activity, payload, 0).run()
    }
}
