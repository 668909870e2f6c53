/*
 * Lets a caller await a Deferred through an explicit continuation: await returns the value at once
 * if it is ready, suspends until it arrives, or rethrows the Deferred's failure.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.Deferred

/** A result still to come: [await] waits for [deferred]'s value and fails with its error. */
class ResultStream(@JvmField val deferred: Deferred<*>) {
    fun await(continuation: Continuation<Any?>): Any? = suspendWith(continuation) { deferred.await() }
}
