// Stand-in for Firebase's intent-handling service (library internal named by BackgroundTask kind 7).
package com.google.firebase.messaging

import android.content.Intent

abstract class g_2 {
    abstract fun handleIntent(intent: Intent)
}
