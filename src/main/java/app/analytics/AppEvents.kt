/*
 * A single process-wide LiveData that carries event messages to whatever observes it.
 */
package app.analytics

import androidx.lifecycle.MutableLiveData

object AppEvents {
    // JSON messages for the page, each with a string eventName.
    val events = MutableLiveData<String>()
}
