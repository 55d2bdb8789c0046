/*
 * Completes the given deferred with the adid Adjust reports, null included, so a coroutine
 * awaiting it resumes.
 */
package app.analytics

import com.adjust.sdk.OnAdidReadListener
import kotlinx.coroutines.CompletableDeferred

class AdidCallback(private val deferred: CompletableDeferred<String?>) : OnAdidReadListener {
    override fun onAdidRead(adid: String?) {
        deferred.complete(adid)
    }
}
