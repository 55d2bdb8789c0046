/*
 * Unwraps a Result: a failure's exception is thrown, while a success or any plain value returns
 * normally.
 */
package results

object ResultHelper {
    /** Rethrows the failure that a resumed result carries; any other value passes. */
    fun throwOnFailure(result: Any?) {
        if (result is Result<*>) result.getOrThrow()
    }
}
