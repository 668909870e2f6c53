/*
 * Holds a ToggleTimer, whose delay waits and then moves a position flow, and a TimedOwner, whose
 * callback is kept in its raw three-argument shape so that it can be invoked with an explicit
 * continuation.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** Holds the timer that DelayedToggleContinuation runs. */
class ViewHolderData(@JvmField val timer: ToggleTimer)

class ToggleTimer {
    /** The timer's reading in ms: forward delays add to it, backward delays take from it. */
    @JvmField
    val position = MutableStateFlow(0L)

    /** Waits forwardMillis + backwardMillis, then moves [position] forward by the first and back by the second. */
    suspend fun delay(forwardMillis: Long, backwardMillis: Long) {
        // Waits for the sum first: delay(300, 100) waits 400 ms and then moves position by +200. A
        // sum of zero or less returns at once, and a cancelled wait throws before position is
        // touched.
        kotlinx.coroutines.delay(forwardMillis + backwardMillis)
        position.value += forwardMillis - backwardMillis
    }
}

/** A time in ms handed to a TimedOwner's callback. */
class TimeValue(@JvmField val value: Long)

/** Owns the callback that TimedCallbackLambda runs in its receiving scope. */
@Suppress("UNCHECKED_CAST")
class TimedOwner(callback: suspend CoroutineScope?.(TimeValue) -> Any?) {
    /** The callback as the compiler sees it: (scope, time, continuation) -> result or COROUTINE_SUSPENDED. */
    @JvmField
    val callback = callback as Function3<CoroutineScope?, TimeValue, Continuation<Any?>, Any?>
}
