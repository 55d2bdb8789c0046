/*
 * Always reports itself unsupported and fails every fetch synchronously, so the callback's failure
 * path runs before fetch returns.
 */
package defaults

import callbacks.DeviceIdCallback
import deviceid.IdProvider

/** The provider of last resort: it has no id source, so fetch reports a failure. */
class FallbackProvider(private val kind: Int) : IdProvider {
    override fun isSupported(): Boolean = false

    override fun fetch(callback: DeviceIdCallback) {
        callback.onFailure(UnsupportedOperationException("no device id provider on this device"))
    }
}
