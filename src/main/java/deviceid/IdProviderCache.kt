/*
 * JvmStatic gives Java callers static accessors for the cached provider.
 */
package deviceid

/** Holds the device-id provider that collectDeviceId picked, for the rest of the process. */
object IdProviderCache {
    @JvmStatic
    var provider: IdProvider? = null
}
