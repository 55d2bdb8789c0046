// Stand-in for a task completion source (library internal named by BackgroundTask kind 7).
package tasks

interface CompletionSource {
    fun setResult(result: Any?)
}
