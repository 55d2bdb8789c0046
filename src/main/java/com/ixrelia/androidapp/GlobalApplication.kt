/*
 * Sets up the client id provider and activity lifecycle callbacks when the process starts, and
 * starts the Adjust SDK on one of two paths. The local path runs from onCreate using string
 * resources. The bridge path runs later, when the web page supplies a token. The isLocal flag
 * separates them: the local path logs under its own tag and stores a deferred ADID in
 * adjustSession, while the bridge path attaches ClientId as the external device id.
 * ClientIdProvider.init always runs in onCreate before either path.
 */
package com.ixrelia.androidapp

import app.analytics.AdidCallback
import app.analytics.AdjustSessionListener

import android.app.Application
import android.net.Uri
import android.util.Log

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEventFailure
import com.adjust.sdk.AdjustEventSuccess
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnDeferredDeeplinkResponseListener
import com.adjust.sdk.OnEventTrackingFailedListener
import com.adjust.sdk.OnEventTrackingSucceededListener

import device.ClientId

import identity.ClientIdProvider
import app.analytics.AppLifecycle

import kotlinx.coroutines.CompletableDeferred

class GlobalApplication : Application() {
    /**
     * Set only on the local path, after initSdk returns. It stays null when Adjust is off, the
     * token is empty or setup throws, so readers must handle null and then await the deferred.
     */
    var adjustSession: CompletableDeferred<String?>? = null

    override fun onCreate() {
        super.onCreate()
        ClientIdProvider.init(this)
        registerActivityLifecycleCallbacks(AppLifecycle)

        // String.toBoolean accepts only "true" in any case, and any other text counts as false.
        // Auto-start needs both flags; otherwise Adjust starts only when the bridge calls
        // initAdjust.
        val isAdjustOpen = getString(R.string.adjustOpen).toBoolean()
        if (isAdjustOpen && getString(R.string.adjustOpenLocal).toBoolean() ) {
            initAdjust(getString(R.string.adjust_app_token).trim(), true)
        }
    }

    /**
     * Called from onCreate with isLocal true and from the web bridge with isLocal false. An empty
     * token returns before any Adjust call and only warns on the local path.
     */
    fun initAdjust(appToken: String, isLocal: Boolean ) {
        if (appToken.isEmpty()) {
            if (isLocal) {
                Log.w("SampleAppAdjust", "Skipping Adjust initialization: empty app token")
            }
            return
        }
        // Both paths always use the production environment.
        val environment =  AdjustConfig.ENVIRONMENT_PRODUCTION

        // 配置 Adjust 初始化参数
        val config = AdjustConfig(this, appToken, environment)
        if (!isLocal) {
            config.setExternalDeviceId(ClientId.get())
        }

        // The SDK's own logging is silenced; the Log calls below are the app's.
        config.setLogLevel(LogLevel.SUPPRESS)

        config.setOnAttributionChangedListener(OnAttributionChangedListener { attribution ->
            Log.d("SampleAppAdjust", "Adjust attribution changed: " + attribution.toString())
        })

        config.setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener { response: AdjustEventSuccess ->  })
        config.setOnEventTrackingFailedListener(OnEventTrackingFailedListener { response: AdjustEventFailure ->  })

        // Success and failure each get their own listener instance, and both carry isLocal.
        config.setOnSessionTrackingSucceededListener(AdjustSessionListener(isLocal))
        config.setOnSessionTrackingFailedListener(AdjustSessionListener(isLocal))

        // Returning false tells Adjust not to open the deferred deeplink itself.
        config.setOnDeferredDeeplinkResponseListener(OnDeferredDeeplinkResponseListener { deeplink: Uri? ->
            false
        })
        // 开启应用进入后台后仍可发送数据
        config.enableSendingInBackground()



        if (isLocal) {
            Log.i("SampleAppAdjust", "Initializing Adjust for " + this.packageName + ", environment=" + environment)
        } else {
            Log.d("vegasAppLog","Adjust initSdk")

        }

        // If initSdk throws, the catch logs it and adjustSession keeps its previous value.
        try {
            // 初始化 Adjust SDK
            Adjust.initSdk(config)
            if (isLocal) {
                // The deferred is registered with getAdid before it is published to adjustSession,
                // so a reader never sees one that nothing will complete.
                val sessionListener = CompletableDeferred<String?>()
                Adjust.getAdid(AdidCallback(sessionListener))
                adjustSession = sessionListener
            }

        } catch (ex: Exception) {
            Log.e(if (isLocal) "SampleAppAdjust" else "Adjust", "Adjust setup failed", ex)
        }
    }

    companion object {
        const val defaultFlag: Int = 0
    }
}
