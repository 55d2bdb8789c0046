// Stand-in for the phone makers' own device-id services, which this machine lacks: a maker's device
// answers at the ContentProvider authority "<maker>.deviceid"; the id is the first row's first column.
package vendors

import android.content.Context
import android.net.Uri
import callbacks.DeviceIdCallback
import deviceid.IdProvider

abstract class MakerIdService(private val context: Context, maker: String) : IdProvider {
    val authority = "$maker.deviceid"

    override fun isSupported(): Boolean {
        val client = context.contentResolver.acquireContentProviderClient(authority) ?: return false
        client.close()
        return true
    }

    override fun fetch(callback: DeviceIdCallback) {
        val id = context.contentResolver.query(Uri.parse("content://$authority/"), null, null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        if (id != null) callback.onId(id) else callback.onFailure(IllegalStateException("no device id at $authority"))
    }
}
