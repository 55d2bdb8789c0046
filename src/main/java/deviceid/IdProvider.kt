/*
 * Callers check isSupported first; fetch reports the result through a DeviceIdCallback.
 */
package deviceid

import callbacks.DeviceIdCallback

/** A source of the device id: collectDeviceId picks one and fetches the id through it. */
interface IdProvider {
    fun isSupported(): Boolean

    fun fetch(callback: DeviceIdCallback)
}
