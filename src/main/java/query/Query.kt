/*
 * A listener that receives statements and may report an event name.
 */
package query

/** Implemented by AppsFlyerEventListener. */
interface Query {
    fun onStatement(statement: Statement)

    fun getEventName(): String?
}
