/*
 * Runs an owner's suspending callback with the current scope and the time wrapped as a TimeValue,
 * as a two-state resumable lambda. create copies owner and time and records the receiver as the
 * scope, and runWith starts that copy. On first entry the callback receives this lambda as its
 * continuation; if the callback suspends, branch 1 later completes with Unit.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

/**
 * Invokes the callback of [owner] in the receiving scope with [time] wrapped as a value.
 */
class TimedCallbackLambda(
    @JvmField val owner: TimedOwner,
    @JvmField val time: Long,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0

    /**
     * Set only by create; a lambda built directly through the constructor passes a null scope to
     * the callback.
     */
    @JvmField
    var scopeReceiver: Any? = null

    override fun runWith(receiver: Any?, completion: Any?): Any? {
        val scope = receiver as CoroutineScope?
        @Suppress("UNCHECKED_CAST")
        val continuation = completion as Continuation<Any?>?
        return (create(continuation, scope) as TimedCallbackLambda).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> {
        val lambda = TimedCallbackLambda(owner, time, completion)
        lambda.scopeReceiver = receiver
        return lambda
    }

    override fun invokeSuspend(param: Any?): Any? {
        when (label) {
            0 -> {
                CoroutineSupport.throwOnFailure(param)
                val scope = scopeReceiver as CoroutineScope?
                val callback = owner.callback
                val value = TimeValue(time)
                label = 1
                val result = callback.invoke(scope, value, this)
                if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> CoroutineSupport.throwOnFailure(param)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
