// Stand-ins for a job processor's extra parameters and logger (library internals named by
// BackgroundTask).
package core

import android.util.Log

class ExtraParams

object WorkLogger {
    fun get(): WorkLogger = this

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
