/*
 * Each success overwrites the single DeviceIdentity.current id, so the latest answer wins; a
 * failure leaves the id untouched.
 */
package callbacks

import android.content.Context
import android.util.Log
import deviceid.DeviceIdentity

/** Receives a provider's answer: the id goes to DeviceIdentity.current, a failure is only logged. */
class DeviceIdCallback(private val kind: Int, private val context: Context) {
    fun onId(id: String) {
        DeviceIdentity.current.deviceId = id
    }

    fun onFailure(error: Throwable) {
        Log.w("vegasAppLog", "device id not available", error)
    }
}
