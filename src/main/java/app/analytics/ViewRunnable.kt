/*
 * Wraps one view refresh as a Runnable for posting; kind 1 requests layout, and every other value,
 * not only 0, invalidates.
 */
package app.analytics

import android.view.View

/**
 * Posted from onResume: kind 1 asks for a new layout, kind 0 redraws.
 */
class ViewRunnable(private val view: View, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> view.requestLayout()
            else -> view.invalidate()
        }
    }
}
