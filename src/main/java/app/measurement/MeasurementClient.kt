package app.measurement

import android.net.Uri
import android.view.InputEvent
import app.measurement.api.AppRegistrationRequest
import app.measurement.api.DeletionRequest
import app.measurement.api.MeasurementManager
import app.measurement.api.WebRegistrationRequest
import app.measurement.api.WebTriggerRequest
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture

/**
 * Exposes the suspending MeasurementManager calls as ListenableFutures for callers outside
 * coroutines.
 */
class MeasurementClient(private val measurementManager: MeasurementManager) {

    fun deleteRegistrations(deletionRequest: DeletionRequest): ListenableFuture<Unit> {
        // Each call runs in a new scope that nothing else holds, so only the returned future can
        // cancel it; a thrown exception completes the future exceptionally.
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.deleteRegistrations(deletionRequest)
        }.asListenableFuture()
    }

    fun getApiStatus(): ListenableFuture<Int> {
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.getApiStatus()
        }.asListenableFuture()
    }

    fun registerWebRequest(request: WebRegistrationRequest): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.registerWebRequest(request)
        }.asListenableFuture()
    }

    /**
     * A null event is passed on unchanged.
     */
    fun registerSource(attributionSource: Uri, event: InputEvent?): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.registerSource(attributionSource, event)
        }.asListenableFuture()
    }

    fun registerTrigger(trigger: Uri): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.registerTrigger(trigger)
        }.asListenableFuture()
    }

    fun registerWebTrigger(request: WebTriggerRequest): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.registerWebTrigger(request)
        }.asListenableFuture()
    }

    fun registerAppRequest(request: AppRegistrationRequest): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.registerAppRequest(request)
        }.asListenableFuture()
    }

}
