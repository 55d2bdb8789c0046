/*
 * Adapts a MessageHandler into a lifecycle Observer that forwards each changed value to it.
 */
package app.analytics

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverAdapter(proxy: MessageHandler) :
    Observer<Any?>,
    FunctionAdapter {
    private val function: MessageHandler

    init {
        function = proxy
    }

    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Equality and hashCode go through the wrapped handler, so two adapters around the same
     * handler count as the same observer.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> ||
            other !is FunctionAdapter
        ) {
            return false
        } else {
            return function ==
                other.getFunctionDelegate()
        }
    }

    override fun getFunctionDelegate() = function

    override fun hashCode() = function.hashCode()
}
