/*
 * Tracks one load. Producers write progress and then the final value or error into
 * StateStream.flow, and StateStream.collect replays those states into a collector such as Worker.
 * Worker records each state and completes LoaderSession.result.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

/** A load followed through [state]; [result] receives the loaded value or the failure. */
class LoaderSession {
    @JvmField
    val state = StateStream()

    @JvmField
    val result = CompletableDeferred<Any?>()
}

/** A load's states in [flow]: Float progress (0 to 1) while loading, then the loaded value or a Throwable. */
class StateStream {
    @JvmField
    val flow = MutableStateFlow<Any?>(0f)

    companion object {
        /** Collects [flow] into [collector] up to and including its first final (not Float) state. */
        fun collect(flow: Flow<Any?>, collector: FlowCollector<Any?>, continuation: Continuation<Any?>): Any? =
            suspendWith(continuation) { flow.takeWhile { collector.emit(it); it is Float }.collect() }
    }
}

/**
 * Follows a session's states: keeps the latest progress in [first], the loaded value in [second]
 * or the failure in [third], and hands the final one to the session's result.
 */
class Worker(
    private val first: Ref.ObjectRef<Any?>,
    private val second: Ref.ObjectRef<Any?>,
    private val third: Ref.ObjectRef<Any?>,
    private val session: LoaderSession,
    /** Which collector this class serves; it has only this one. */
    @JvmField val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (value) {
            is Float -> first.element = value
            is Throwable -> {
                third.element = value
                session.result.completeExceptionally(value)
            }
            else -> {
                second.element = value
                // A null loaded value also takes this branch. A CompletableDeferred accepts only
                // its first completion, so later final states change the refs but not the result.
                session.result.complete(value)
            }
        }
    }
}
