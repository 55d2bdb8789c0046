package androidx.compose.runtime

import deviceid.IdProvider

/** Holds the device-id provider that collectDeviceId picked, for the rest of the process. */
object ParcelableSnapshotMutableState {
    @JvmStatic
    var c: IdProvider? = null
}
