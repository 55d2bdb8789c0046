/*
 * create binds a fresh body to a completion and an argument; invokeSuspend runs the body with the
 * value it is resumed with.
 */
package coroutine

import kotlin.coroutines.Continuation

/**
 * Base of a coroutine body: arity is the number of invoke arguments, completion the continuation
 * that the body resumes when it was started by a caller, or null.
 */
abstract class SuspendBlock(val arity: Int, val completion: Continuation<Any?>?) {
    abstract fun invokeSuspend(result: Any): Any

    abstract fun create(completion: Continuation<Any?>, value: Any?): SuspendBlock
}
