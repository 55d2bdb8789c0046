/*
 * Network callback whose availability and loss handlers only call the base class and add no
 * behaviour.
 */
package app.analytics

import android.net.ConnectivityManager
import android.net.Network

class NetworkMonitor : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
    }
}
