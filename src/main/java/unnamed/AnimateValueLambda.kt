/*
 * Runs one suspending animation as a resumable state machine. runWith builds a fresh copy through
 * create and starts it. On first entry invokeSuspend reads the holder's source, records label 1,
 * then passes itself as the continuation to ValueSource.animateTo. If that call suspends, the
 * marker is returned and a later resume enters branch 1, which only rethrows a failure before
 * completing with Unit.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

/**
 * Animates the value source of [holder] to [targetValue] using [spec].
 */
class AnimateValueLambda(
    @JvmField val holder: ValueHolder,
    @JvmField val targetValue: Float,
    @JvmField val spec: MotionSpec,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0

    override fun runWith(receiver: Any?, completion: Any?): Any? {
        val scope = receiver as CoroutineScope?
        @Suppress("UNCHECKED_CAST")
        val continuation = completion as Continuation<Any?>?
        return (create(continuation, scope) as AnimateValueLambda).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> {
        return AnimateValueLambda(holder, targetValue, spec, completion)
    }

    override fun invokeSuspend(param: Any?): Any? {
        when (label) {
            0 -> {
                CoroutineSupport.throwOnFailure(param)
                val source = holder.source
                // The label is set before the call so that a resume lands in branch 1 instead of
                // starting the animation again.
                label = 1
                val result = ValueSource.animateTo(source, targetValue, spec, this)
                if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> CoroutineSupport.throwOnFailure(param)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
