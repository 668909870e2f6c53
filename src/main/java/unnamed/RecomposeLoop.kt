/*
 * Drives queued UI work one frame at a time. Work goes into RecomposeLoop through invalidate.
 * RecomposeRunner repeatedly invokes its RecomposeBody, and each invoke makes a copy that waits
 * for the clock's next frame and runs runPending in it. The copy then resumes the runner, which
 * checks isClosed and its Job before the next frame.
 */
package unnamed

import androidx.compose.runtime.MonotonicFrameClock
import androidx.lifecycle.Lifecycle
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.isActive

/** A window's recompose loop: work queued with [invalidate] runs on the runner's next frame, until [close]. */
class RecomposeLoop(@JvmField val effectContext: CoroutineContext = EmptyCoroutineContext) {
    /**
     * A lock-free queue, so invalidate can be called from any thread while the runner drains it.
     */
    private val pending = ConcurrentLinkedQueue<() -> Unit>()

    /** True once [close] was called: the runner stops at its next check. */
    @Volatile
    var isClosed: Boolean = false
        private set

    fun invalidate(work: () -> Unit) {
        pending.add(work)
    }

    fun close() {
        isClosed = true
    }

    /** Runs the work queued so far; called once per frame. */
    fun runPending() {
        // Polls until the queue is empty, so work added by running work also runs in this frame.
        while (true) (pending.poll() ?: return).invoke()
    }
}

/** One frame of [loop]: started with a frame clock as receiver, waits for its next frame and runs the pending work in it. */
class RecomposeBody(@JvmField val loop: RecomposeLoop, completion: Continuation<Any?>?) : SuspendLambdaBase(2, completion) {
    @JvmField
    var label: Int = 0

    @JvmField
    var clock: MonotonicFrameClock? = null

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> {
        val body = RecomposeBody(loop, completion)
        // The receiver is the clock that RecomposeRunner passes as invoke's first argument, and
        // each copy waits on that clock.
        body.clock = receiver as MonotonicFrameClock
        return body
    }

    override fun invokeSuspend(param: Any?): Any? {
        when (label) {
            0 -> {
                CoroutineSupport.throwOnFailure(param)
                label = 1
                val onFrame: (Long) -> Any? = { loop.runPending() }
                if (clock!!.withFrame(onFrame, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> CoroutineSupport.throwOnFailure(param)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}

/** Runs [body] on [clock] frame after frame until [loop] is closed or the coroutine is cancelled. */
class RecomposeRunner(
    @JvmField val loop: RecomposeLoop,
    @JvmField val body: RecomposeBody,
    @JvmField val clock: MonotonicFrameClock,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion) {
    @JvmField
    var label: Int = 0

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> =
        RecomposeRunner(loop, body, clock, completion)

    override fun invokeSuspend(param: Any?): Any? {
        when (label) {
            0, 1 -> CoroutineSupport.throwOnFailure(param)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Checked before every frame: after close, the current frame wait still completes and runs
        // its work, and then the loop ends with Unit.
        while (!loop.isClosed && context.isActive) {
            label = 1
            // Passing this as the continuation makes the body copy resume the runner when its
            // frame is done, which lands back in this loop with label 1.
            if (body.invoke(clock, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
        return Unit
    }
}
