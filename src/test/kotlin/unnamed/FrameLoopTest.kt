/*
 * Tests a recompose loop, an animator-scale sync and two frame waits, each started as a coroutine
 * whose context carries a fake frame clock or the real main looper. TestClock yields before each
 * frame so that the test and the loop take turns, and it counts frames so a test can wait for a
 * given number. The loop job gets a lifecycle owner with an observer added beforehand, and every
 * ending, whether by close or by cancellation, must leave the owner with no observers.
 */
package unnamed

import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.compose.runtime.MonotonicFrameClock
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class FrameLoopTest {
    /** Hands out a frame after each yield and counts them. */
    private class TestClock : MonotonicFrameClock {
        var frames = 0

        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
            yield()
            frames++
            return onFrame(System.nanoTime())
        }
    }

    private class Owner : LifecycleOwner {
        /**
         * createUnsafe skips the main-thread check, so the registry can be changed from
         * runBlocking's thread.
         */
        override val lifecycle = LifecycleRegistry.createUnsafe(this)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val owner = Owner()
    private val observer = object : LifecycleObserver {}

    /**
     * The clock sits in the launch context, so the loop's frame waits use it; ref holds a
     * MotionScale to keep in sync, or nothing.
     */
    private fun CoroutineScope.startLoop(ref: Ref.ObjectRef<Any?>, loop: RecomposeLoop, clock: TestClock) = launch(
        clock,
        block = ImageLoadJob(ref, loop, owner, observer, View(app), null) as suspend CoroutineScope.() -> Unit
    )

    @Test
    fun loopFollowsAnimatorScaleUntilClosed() = runBlocking {
        val resolver = app.contentResolver
        val name = Settings.Global.ANIMATOR_DURATION_SCALE
        Settings.Global.putFloat(resolver, name, 0.5f)
        owner.lifecycle.addObserver(observer)
        val scale = MotionScale()
        val loop = RecomposeLoop()
        val job = startLoop(Ref.ObjectRef<Any?>().apply { element = scale }, loop, TestClock())
        yield()
        // The scale is read from the setting when the loop starts.
        assertEquals(0.5f, scale.scaleState.value)
        Settings.Global.putFloat(resolver, name, 2f)
        // A later change to the setting reaches the scale while the loop runs.
        withTimeout(5000) { scale.scaleState.first { it == 2f } }
        var ran = false
        // The invalidation's block runs and closes the loop, which ends the job.
        loop.invalidate { ran = true; loop.close() }
        withTimeout(5000) { job.join() }
        assertTrue(ran)
        // Closing removed the observer that was added before the start.
        assertEquals(0, owner.lifecycle.observerCount)
    }

    @Test
    fun cancelledLoopWithoutScaleRemovesObserver() = runBlocking {
        owner.lifecycle.addObserver(observer)
        val clock = TestClock()
        val job = startLoop(Ref.ObjectRef<Any?>(), RecomposeLoop(), clock)
        withTimeout(5000) { while (clock.frames < 3) yield() }
        // only the loop's withContext runs under the job: no scale sync was launched
        assertEquals(1, job.children.count())
        job.cancelAndJoin()
        // Cancellation also removes the observer.
        assertEquals(0, owner.lifecycle.observerCount)
    }

    @Test
    fun frameLambdaReturnsAfterNextChoreographerFrame() = runBlocking {
        // Kind 2 with an ImageFrame waits for a Choreographer frame on the main looper.
        val job = launch(block = DispatchSuspendLambda(ImageFrame(), null, 2) as suspend CoroutineScope.() -> Unit)
        yield()
        assertTrue(job.isActive)
        // Advancing the paused main looper by 50 ms lets a frame callback run, which ends the
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        withTimeout(5000) { job.join() }
    }

    @Test
    fun frameLoopWaitsFramesUntilCancelled() = runBlocking {
        val clock = TestClock()
        // DispatchSuspendLambda(2, null) waits for frames from the context's clock in a loop that
        // never ends by itself.
        val job = launch(clock, block = DispatchSuspendLambda(2, null) as suspend CoroutineScope.() -> Unit)
        withTimeout(5000) { while (clock.frames < 3) yield() }
        // Three frames have passed and the loop still runs, so only cancellation stops it.
        assertTrue(job.isActive)
        job.cancelAndJoin()
    }
}
