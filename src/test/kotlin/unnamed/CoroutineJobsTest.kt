/*
 * Runs the suspend-lambda classes directly as coroutine bodies under runBlocking with a 5 s
 * timeout. It checks forwarding, the mutation lock, latest-value transforms, loader sessions, the
 * scale fit and awaiting a Deferred.
 */
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutineJobsTest {
    /**
     * A lambda object of the (receiver, continuation) shape is cast to a suspend block so that
     * launch, async and coroutineScope can run it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> block(lambda: Function2<Any?, Any?, Any?>) = lambda as suspend CoroutineScope.() -> T

    private fun test(body: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(5000, body) }

    @Test
    fun forwardsNewestItemWithStates() = test {
        val updates = UpdateChannel()
        val seen = mutableListOf<List<Any?>>()
        // Items are queued and the channel is closed before the job starts, so the job drains
        // them, ends, and lets join return.
        listOf("a", "b", "c").forEach { updates.channel.trySend(it) }
        updates.channel.close()
        val handler = ItemHandler { item, first, second -> seen += listOf(item, first, second) }
        launch(block = block(ImageLoadJob(updates, handler, MutableStateFlow(1), MutableStateFlow(2), null))).join()
        // Only b and c reach the handler, each with the values the states hold at forwarding time.
        assertEquals(listOf(listOf("b", 1, 2), listOf("c", 1, 2)), seen)
    }

    @Test
    fun mutatorLockRunsInterruptsAndReleasesOnFailure() = test {
        val lock = MutatorLock()
        supervisorScope {
            // Each mutation runs in its own async so its failure can be read from await;
            // supervisorScope keeps one failure from cancelling the others.
            fun mutate(action: suspend () -> Any?) = async(block = block<Any?>(ImageLoadJob(lock, SuspendAction(action), null)))
            val first = mutate { awaitCancellation() }
            // Lets the first mutation start and hold the lock before the second one arrives.
            yield()
            assertEquals(2, mutate { 2 }.await())
            // The second mutation's taking of the lock interrupted the first holder, whose await
            // fails with this message.
            assertEquals("Mutation interrupted", runCatching { first.await() }.exceptionOrNull()?.message)
            assertEquals("boom", runCatching { mutate { error("boom") }.await() }.exceptionOrNull()?.message)
            // A failing mutation still releases the lock, so a later mutation runs.
            assertNull(lock.current.get())
            assertEquals(3, mutate { 3 }.await())
        }
    }

    @Test
    fun transformsOnlyLatestValue() = test {
        val flow = LatestTransformFlow(flowOf(1, 2, 3)) { out, value -> out.emit("start $value"); delay(50); out.emit("end $value") }
        // flowOf emits without pausing, so each new value cancels the previous transform during
        // its delay; only 3 reaches its end.
        assertEquals(listOf("start 1", "start 2", "start 3", "end 3"), flow.toList())
    }

    @Test
    fun followsLoaderSessionToItsResult() = test {
        val session = LoaderSession()
        val job = launch(block = block(DispatchSuspendLambda(session, null, 0)))
        yield()
        // Each yield lets the job see the new state: the Float keeps it waiting, and the string
        // ends it and becomes the result.
        session.state.flow.value = 0.5f
        yield()
        session.state.flow.value = "image"
        job.join()
        assertEquals("image", session.result.await())
    }

    @Test
    fun computesFittingScale() = test {
        val source = ItemHolderSource(Payload(200f, 100f, 100f, 80f))
        // 200×100 into 100×80 gives min(100/200, 80/100) = 0.5.
        assertEquals(0.5f, coroutineScope(block<Any?>(DispatchSuspendLambda(source, null, 4))))
    }

    @Test
    fun waitsForResultOrItsError() = test {
        val result = CompletableDeferred<Any?>()
        val job = launch(block = block(DispatchSuspendLambda(ResultStream(result), null, 6)))
        yield()
        // The job keeps waiting while the Deferred is incomplete.
        assertTrue(job.isActive)
        result.complete(5)
        job.join()
        assertTrue(job.isCompleted && !job.isCancelled)
        val lost = CompletableDeferred<Any?>().apply { completeExceptionally(IllegalStateException("lost")) }
        // A Deferred that failed makes the lambda rethrow its exception, so coroutineScope fails
        // with it.
        val failed = runCatching { coroutineScope(block<Any?>(DispatchSuspendLambda(ResultStream(lost), null, 6))) }
        assertEquals("lost", failed.exceptionOrNull()?.message)
    }
}
