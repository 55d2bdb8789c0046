/*
 * A one-method action type that a Kotlin lambda can implement directly.
 */
package actions

/** The action BackgroundTask kind 3 runs. */
fun interface RunnableAction {
    fun invoke()
}
