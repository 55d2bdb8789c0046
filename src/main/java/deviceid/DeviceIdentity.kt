/*
 * A shared, mutable device id in current plus a reflective reader for system properties.
 */
package deviceid

/** The device id found by collectDeviceId; uuID reads it. */
class DeviceIdentity {
    /**
     * Null until a provider's answer arrives through DeviceIdCallback.
     */
    var deviceId: String? = null

    companion object {
        val current = DeviceIdentity()

        // android.os.SystemProperties is hidden from apps, so it is called by reflection; any failure
        // gives the default.
        fun getSystemProperty(key: String, default: String): String {
            // A missing class or method, or a non-String result, all end in the catch and return
            // default.
            return try {
                Class.forName("android.os.SystemProperties")
                    .getMethod("get", String::class.java, String::class.java)
                    .invoke(null, key, default) as String
            } catch (e: Throwable) {
                default
            }
        }
    }
}
