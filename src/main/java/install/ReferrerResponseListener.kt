/*
 * Handles the install referrer connection: on OK it passes the referrer string to saveReferrer and
 * disconnects, while any other response code or a disconnect only logs, with no retry here.
 */
package install

import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.ixrelia.androidapp.MainActivity

/**
 * Listener of MainActivity.referrerClient: on OK the referrer is saved and the connection ended.
 */
class ReferrerResponseListener(
    private val kind: Int,
    private val activity: MainActivity,
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            // The referrer is read only after OK, since the client answers queries only over a
            // ready connection.
            activity.saveReferrer(activity.referrerClient.installReferrer.installReferrer)
            activity.referrerClient.endConnection()
        } else {
            Log.w("vegasAppLog", "Install referrer not available, response code: $responseCode")
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        Log.w("vegasAppLog", "Install referrer service disconnected")
    }
}
