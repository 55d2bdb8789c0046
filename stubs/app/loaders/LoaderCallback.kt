// Stand-in for the emoji library's metadata load callback (library internal named by BackgroundTask
// kind 2).
package loaders

interface LoaderCallback {
    fun onFailed(error: Throwable)
}
