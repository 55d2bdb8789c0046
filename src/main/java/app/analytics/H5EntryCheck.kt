/*
 * Reads the h5Entry string resource as a boolean: only "true", in any letter case, gives true, and
 * every other text gives false.
 */
package app.analytics

import com.ixrelia.androidapp.MainActivity
import com.ixrelia.androidapp.R

/**
 * Initializer of MainActivity.isH5Entry; kind 0 reads the H5-entry setting (false: bridge entry).
 */
class H5EntryCheck(private val kind: Int, private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.getString(R.string.h5Entry).toBoolean()
}
