// Stand-in for the job processor's id helper (library internal named by BackgroundTask kind 8).
package com.google.android.gms.internal.measurement

import model.WorkId

object s1_2 {
    fun c(spec: String): WorkId = WorkId(spec)
}
