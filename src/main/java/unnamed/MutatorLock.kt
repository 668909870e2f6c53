/*
 * Holds the pieces of a one-at-a-time mutation scheme: the shared MutatorLock state, the entry
 * that names a running mutation by its Job, the exception used to cancel it and the action it
 * runs.
 */
package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Job

/** Lets one mutation run at a time: a newer one cancels the one in [current] and waits for [mutex]. */
class MutatorLock {
    /** The running mutation, null when none runs. */
    @JvmField
    val current = AtomicReference<MutatorEntry?>(null)

    @JvmField
    val mutex = SuspendMutex()
}

/** A mutation, identified by the [job] of the coroutine that runs it. */
class MutatorEntry(@JvmField val job: Job)

/** How strongly a mutation holds the lock; only the default is used. */
enum class MutationPriority { Default }

/** A cancellation whose [tag] says who cancelled (2: a newer mutation). */
class TaggedCancellationException(message: String, @JvmField val tag: Int) : CancellationException(message)

/** The suspend [block] a mutation runs; [run] starts it and returns its value or COROUTINE_SUSPENDED. */
class SuspendAction(private val block: suspend () -> Any?) {
    /**
     * Returns the block's value when it finishes without suspending; otherwise the continuation is
     * resumed later with that value.
     */
    fun run(continuation: Continuation<Any?>): Any? = suspendWith(continuation, block)
}
