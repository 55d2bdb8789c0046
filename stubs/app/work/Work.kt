// Stand-ins for a job processor's types (library internals named by BackgroundTask kind 8 and the
// default kind): declarations only.
package work

import core.ExtraParams
import model.WorkId

interface ExecutionObserver {
    fun onJobFinished(id: WorkId, reschedule: Boolean)
}

interface JobProcessor {
    val lock: Any

    val listeners: MutableList<ExecutionObserver>

    fun findWorker(specId: String): JobRunner?

    fun removeWorker(specId: String)

    fun startWork(token: StartToken, extras: ExtraParams)

    companion object {
        const val TAG = "JobProcessor"
    }
}

interface JobRunner {
    val spec: String
}

class StartToken
