/*
 * An outcome sink with separate paths for a value and for a failure.
 */
package futures

/** Receives the outcome of BackgroundTask kinds 3 and 4. */
interface ResultCompleter {
    fun complete(value: Any?)

    fun fail(error: Throwable)
}
