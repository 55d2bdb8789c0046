// Stand-ins for the emoji library's metadata loader and its load callback (library internals named
// by BackgroundTask kind 2): declarations only.
package androidx.emoji2.text

import loaders.LoaderCallback
import java.util.concurrent.Executor

abstract class k_2 {
    val d = Any()

    var p: Executor? = null

    abstract fun a(callback: h_2)
}

class h_2(val callback: LoaderCallback, val executor: Executor)
