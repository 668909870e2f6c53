/*
 * Lets hand-written suspend-lambda classes take part in kotlinx coroutines. Each class extends
 * SuspendLambdaBase, whose invoke(receiver, continuation) makes a fresh copy and runs that copy's
 * invokeSuspend state machine. A step that must wait passes the copy itself as the continuation to
 * suspendWith or one of the helper objects. The copy's resumeWith later runs invokeSuspend again
 * with the result and finally completes the caller's continuation. Failures enter invokeSuspend as
 * a FailureMarker and are rethrown there by CoroutineSupport.throwOnFailure.
 */
package unnamed

import androidx.compose.runtime.MonotonicFrameClock
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Runs the suspend [block] with [continuation] as its completion; returns its value, or
 * COROUTINE_SUSPENDED when the continuation is resumed later. Bridges the helpers that the
 * lambda classes call with an explicit continuation to kotlinx's suspend functions.
 */
@Suppress("UNCHECKED_CAST")
fun suspendWith(continuation: Continuation<Any?>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(continuation)

/** What resumeWith hands to invokeSuspend in place of a failed result; throwOnFailure rethrows it. */
class FailureMarker(@JvmField val exception: Throwable)

/**
 * A suspend lambda's state machine: [invoke] starts a fresh copy through [runWith], and each
 * resume runs [invokeSuspend] again until it returns something other than COROUTINE_SUSPENDED,
 * which then completes [completion].
 */
abstract class SuspendLambdaBase(
    @JvmField val arity: Int,
    @JvmField val completion: Continuation<Any?>?
) : Continuation<Any?>, Function2<Any?, Any?, Any?> {
    // A copy without a completion runs with an empty context, so a lookup such as frameClock
    // throws there.
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    override fun invoke(p1: Any?, p2: Any?): Any? = runWith(p1, p2)

    // invoke(p1, p2) lands here as (receiver, continuation), which is how kotlinx calls a suspend
    // lambda cast to a function type. The copy, not this instance, carries the state, so one
    // instance can be invoked again and again.
    open fun runWith(receiver: Any?, completion: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        return (create(completion as Continuation<Any?>?, receiver) as SuspendLambdaBase).invokeSuspend(Unit)
    }

    abstract fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?>

    abstract fun invokeSuspend(param: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            // A failure is wrapped rather than thrown, so the label branch of invokeSuspend
            // decides where it is rethrown.
            val value = invokeSuspend(result.getOrElse { FailureMarker(it) })
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Any exception from invokeSuspend, including a rethrown FailureMarker, fails the
        // completion; an instance built with no completion must therefore never be resumed.
        completion!!.resumeWith(outcome)
    }
}

object CoroutineSupport {
    /** Rethrows the exception of a failed resume. */
    fun throwOnFailure(param: Any?) {
        if (param is FailureMarker) throw param.exception
    }

    /** The context's frame clock. */
    fun frameClock(context: CoroutineContext): MonotonicFrameClock =
        checkNotNull(context[MonotonicFrameClock]) { "A MonotonicFrameClock is not available in this CoroutineContext." }
}

/** Waits for the clock's next frame and returns what [onFrame] computes from its time. */
fun MonotonicFrameClock.withFrame(onFrame: (Long) -> Any?, continuation: Continuation<Any?>): Any? =
    suspendWith(continuation) { withFrameNanos(onFrame) }

object CoroutineBuilders {
    /** kotlinx launch of a lambda class; [defaults] is the mask of the defaulted arguments (3: context and start). */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: Function2<Any?, Any?, Any?>, defaults: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, block = block as suspend CoroutineScope.() -> Unit)

    @Suppress("UNCHECKED_CAST")
    fun withContext(context: CoroutineContext, block: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? =
        suspendWith(continuation) { kotlinx.coroutines.withContext(context, block as suspend CoroutineScope.() -> Any?) }
}

object Delays {
    fun delay(millis: Long, continuation: Continuation<Any?>): Any? =
        suspendWith(continuation) { kotlinx.coroutines.delay(millis) }
}

object ScopeFunctions {
    /** Waits for the next frame of [frame], handing its time to [onFrame] when one is given. */
    fun awaitFrame(frame: ImageFrame, onFrame: ((Long) -> Any?)?, continuation: Continuation<Any?>): Any? =
        suspendWith(continuation) { frame.withFrameNanos { onFrame?.invoke(it) ?: it } }

    /** kotlinx coroutineScope: runs [block] in a child scope and returns its value. */
    @Suppress("UNCHECKED_CAST")
    fun runScoped(block: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? =
        suspendWith(continuation) { coroutineScope(block as suspend CoroutineScope.() -> Any?) }
}

/** A kotlinx Mutex whose lock is taken with an explicit continuation. */
class SuspendMutex {
    private val mutex = Mutex()

    /**
     * A kotlinx Mutex is not reentrant: a second lock before the unlock waits until the first is
     * released, so each lock needs exactly one unlock, normally in a finally.
     */
    fun lock(continuation: Continuation<Any?>): Any? = suspendWith(continuation) { mutex.lock() }

    /**
     * lock takes no owner, so callers pass null; unlocking a mutex that is not locked throws
     * IllegalStateException.
     */
    fun unlock(owner: Any?) = mutex.unlock(owner)
}
