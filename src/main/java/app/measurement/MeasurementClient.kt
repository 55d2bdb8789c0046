/*
 * Wraps the suspending MeasurementManager calls of the privacy sandbox library as Guava
 * ListenableFutures, so callers without coroutines can register sources and triggers, read the API
 * status and delete registrations. Each method starts one async coroutine on Dispatchers.Default
 * in a new CoroutineScope and turns the Deferred into a future with asListenableFuture. The method
 * returns at once, and the future completes, or fails, with the manager call's outcome.
 */
package app.measurement

import android.net.Uri
import android.view.InputEvent
import androidx.privacysandbox.ads.adservices.measurement.DeletionRequest
import androidx.privacysandbox.ads.adservices.measurement.MeasurementManager
import androidx.privacysandbox.ads.adservices.measurement.SourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebSourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebTriggerRegistrationRequest
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture

class MeasurementClient(private val measurementManager: MeasurementManager) {

    fun deleteRegistrations(deletionRequest: DeletionRequest): ListenableFuture<Unit> {
        // The new scope has no parent, so the work is cancelled only by cancelling the returned
        // future.
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.deleteRegistrations(deletionRequest)
        }.asListenableFuture()
    }

    fun getMeasurementApiStatus(): ListenableFuture<Int> {
        return CoroutineScope(Dispatchers.Default).async {
            // The future resolves to the Int status that the manager returns.
            measurementManager.getMeasurementApiStatus()
        }.asListenableFuture()
    }

    fun registerWebSource(request: WebSourceRegistrationRequest): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.registerWebSource(request)
        }.asListenableFuture()
    }

    /**
     * The event may be null and is passed to the manager unchanged.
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

    fun registerWebTrigger(request: WebTriggerRegistrationRequest): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.registerWebTrigger(request)
        }.asListenableFuture()
    }

    /**
     * This overload takes a full SourceRegistrationRequest instead of a single Uri and event.
     */
    fun registerSource(request: SourceRegistrationRequest): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            measurementManager.registerSource(request)
        }.asListenableFuture()
    }

}
