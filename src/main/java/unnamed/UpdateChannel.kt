/*
 * Queues updates in an unlimited channel and forwards each one, with the current values of two
 * state flows, to an ItemHandler. Because the channel is unlimited, trySend always succeeds while
 * it is open, and poll never suspends. The hasNext extension lets iteration run through an
 * explicit continuation. ForwardItemLambda is a two-state suspend lambda: state 0 calls the
 * handler, and state 1 is where it resumes if the handler suspended.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.getOrElse
import kotlinx.coroutines.flow.StateFlow

/** The updates waiting to be forwarded; items are sent to [channel] and closing it ends the forwarding. */
class UpdateChannel(@JvmField val channel: Channel<Any?> = Channel(Channel.UNLIMITED)) {
    /**
     * Each call returns a new iterator over the same channel; an item one iterator takes is gone
     * for poll and for any other iterator.
     */
    fun iterator(): ChannelIterator<Any?> = channel.iterator()

    /** The next waiting item, or [ChannelFailure] when none is waiting. */
    fun poll(): Any? = channel.tryReceive().getOrElse { ChannelFailure }
}

/** What [UpdateChannel.poll] returns when no item is waiting. */
object ChannelFailure

/** hasNext with an explicit continuation: true when an item can be taken, false once closed and empty. */
fun ChannelIterator<Any?>.hasNext(continuation: Continuation<Any?>): Any? = suspendWith(continuation) { hasNext() }

/** Receives a forwarded item with the current values of the two states. */
fun interface ItemHandler {
    suspend fun handle(item: Any?, first: Any?, second: Any?)
}

/** Hands [item] to [handler] with the values [first] and [second] hold when it runs. */
class ForwardItemLambda(
    @JvmField val item: Any?,
    @JvmField val handler: ItemHandler,
    @JvmField val first: StateFlow<*>,
    @JvmField val second: StateFlow<*>,
    completion: Continuation<Any?>?,
    /** Which lambda this class serves; it has only this one. */
    @JvmField val kind: Int,
) : SuspendLambdaBase(2, completion) {
    @JvmField
    var label: Int = 0

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> =
        ForwardItemLambda(item, handler, first, second, completion, kind)

    override fun invokeSuspend(param: Any?): Any? {
        when (label) {
            0 -> {
                CoroutineSupport.throwOnFailure(param)
                label = 1
                // The states are read when the handler is called, not when the item was sent, so
                // the handler sees their latest values. The label becomes 1 before the call so
                // that a resume after suspension lands in the second branch.
                val handled = suspendWith(this) { handler.handle(item, first.value, second.value) }
                if (handled === COROUTINE_SUSPENDED) return handled
            }
            // A resumed call only rethrows a failure; the handler's own result is discarded on
            // both paths, and the lambda completes with Unit.
            1 -> CoroutineSupport.throwOnFailure(param)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
