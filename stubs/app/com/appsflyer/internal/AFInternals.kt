// Stand-ins for two AppsFlyer SDK internals named by BackgroundTask kinds 5 and 6, which the served
// SDK 6.13.0 does not hold: declarations only.
package com.appsflyer.internal

import android.content.Context
import android.content.Intent

abstract class AFa1dSDK {
    companion object {
        fun f(sdk: AFa1dSDK, context: Context, intent: Intent) {}
    }
}

abstract class AFc1wSDK {
    companion object {
        fun a(sdk: AFc1wSDK, error: Throwable, message: String?) {}
    }
}
