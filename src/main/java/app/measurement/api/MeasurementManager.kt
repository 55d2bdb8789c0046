package app.measurement.api

import android.net.Uri
import android.view.InputEvent

/** The measurement service MeasurementClient wraps; the caller hands one in. */
interface MeasurementManager {
    suspend fun deleteRegistrations(request: DeletionRequest?)

    suspend fun getApiStatus(): Int

    suspend fun registerWebRequest(request: WebRegistrationRequest?)

    suspend fun registerSource(attributionSource: Uri, inputEvent: InputEvent?)

    suspend fun registerTrigger(trigger: Uri)

    suspend fun registerWebTrigger(request: WebTriggerRequest?)

    suspend fun registerAppRequest(request: AppRegistrationRequest?)
}
