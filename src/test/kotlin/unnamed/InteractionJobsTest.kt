/*
 * Exercises small suspend jobs that drive interaction state: value and elevation animation,
 * relaying press and hover events into buffers, a delayed timer toggle, an offset-based scroll
 * action, and a timed callback. Every test body goes through run, which wraps runBlocking in a
 * five-second withTimeout, so a job that never finishes fails instead of hanging. Timing claims
 * are checked in wall-clock milliseconds with millisOf.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class InteractionJobsTest {
    private fun <T> run(block: suspend CoroutineScope.() -> T): T = runBlocking { withTimeout(5_000, block) }

    /**
     * Elapsed nanoseconds divided by 1_000_000 truncate to whole milliseconds, so the lower bounds
     * below are conservative.
     */
    private fun millisOf(block: () -> Unit): Long = System.nanoTime().let { block(); (System.nanoTime() - it) / 1_000_000 }

    @Test
    fun animatesValueFrameByFrameToTarget() = run {
        val holder = ValueHolder(ValueSource(0f))
        val job = CoroutineBuilders.launch(this, null, AnimateValueLambda(holder, 10f, MotionSpec(160), null), 3)
        // Sampling before the join must find a value strictly between 0 and the target 10, which
        // shows intermediate frames rather than a jump.
        delay(80)
        val midway = holder.source.valueState.value as Float
        assertTrue("$midway", midway > 0f && midway < 10f)
        job.join()
        assertEquals(10f, holder.source.valueState.value)
    }

    @Test
    fun movesElevationToTarget() {
        val source = ValueSource(Dp(0f))
        val spec = ElevationSpec(Dp(4f), Dp(6f))
        run { SizeAnimationContinuation(source, Dp(8f), false, spec, PressEvent(0L)).invoke(this) }
        assertEquals(Dp(8f), source.valueState.value)
        val animated = millisOf { run { SizeAnimationContinuation(source, Dp(2f), true, spec, HoverEvent()).invoke(this) } }
        assertEquals(Dp(2f), source.valueState.value)
        assertTrue("$animated", animated >= 100)
        // The value is already Dp(2f), so a repeat call returns in well under 100 ms, while the
        // real move from 8 to 2 took at least that long.
        val same = millisOf { run { SizeAnimationContinuation(source, Dp(2f), true, spec, HoverEvent()).invoke(this) } }
        assertTrue("$same", same < 100)
    }

    @Test
    fun relaysPressesToCollectedBuffers() = run {
        val source = EventSource()
        val presses = EventBuffer()
        val others = EventBuffer()
        val collectors = listOf(presses to 0, others to 1).map { (buffer, variant) ->
            launch(start = CoroutineStart.UNDISPATCHED) { DispatchContinuation(source, buffer, variant).invoke(this) }
        }
        val press = PressEvent(7L)
        RelayContinuation(ContextResolver(source), press, 2).invoke(this)
        source.invoke(HoverEvent())
        // The 10 ms pause lets the collectors process the relayed events before the buffers are
        // checked.
        delay(10)
        assertEquals(listOf(press), presses.active)
        assertTrue(others.active.single() is HoverEvent)
        // No event source set: the release is dropped and the press stays in effect.
        RelayContinuation(ContextResolver(null), press, 0).invoke(this)
        delay(10)
        assertEquals(listOf(press), presses.active)
        RelayContinuation(ContextResolver(source), press, 0).invoke(this)
        delay(10)
        assertTrue(presses.active.isEmpty())
        // runBlocking waits for its children, so these endless collectors must be cancelled or the
        // five-second timeout would fail the test.
        collectors.forEach { it.cancel() }
    }

    @Test
    fun togglesTimerAfterDelay() {
        val owner = ViewHolderData(ToggleTimer())
        assertTrue(millisOf { run { DelayedToggleContinuation(true, owner, 50L).invoke(this) } } >= 50)
        assertEquals(50L, owner.timer.position.value)
        run { DelayedToggleContinuation(false, owner, 20L).invoke(this) }
        // Turning the toggle on for 50 and then off for 20 leaves the position at 50 − 20 = 30.
        assertEquals(30L, owner.timer.position.value)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun scrollsByAmountThroughOffsetAction() {
        var asked: Offset? = null
        // The action records the offset it was asked for and reports half of its y as consumed.
        val action: suspend (Offset) -> Offset = { delay(1); asked = it; Offset(0f, it.y / 2) }
        val range = ScrollAxisRange({ 0f }, { 10f })
        val node = ScaleHolder.Node(ScaleHolder.Config(mapOf(ActionKeys.applyOffset to action, PropertyKeys.axisRange to range)))
        // An amount of 5f becomes Offset(0f, 5f), and the action's half, 2.5f, comes back as the
        // result.
        val consumed = run { (ScaleFactorLambda(ScaleHolder(node), null) as suspend (Float) -> Any?)(5f) }
        assertEquals(Offset(0f, 5f), asked)
        assertEquals(2.5f, consumed)
        val bare = ScaleHolder.Node(ScaleHolder.Config(mapOf(PropertyKeys.axisRange to range)))
        // Without the applyOffset action, the call fails with an IllegalStateException rather than
        // returning a value.
        val failure = assertThrows(IllegalStateException::class.java) {
            run { (ScaleFactorLambda(ScaleHolder(bare), null) as suspend (Float) -> Any?)(5f) }
        }
        assertEquals("Required value was null.", failure.message)
    }

    @Test
    fun runsTimedCallbackInReceivingScope() = run {
        var seen: Pair<CoroutineScope?, Long>? = null
        val owner = TimedOwner { time -> delay(1); seen = this to time.value }
        CoroutineBuilders.launch(this, null, TimedCallbackLambda(owner, 42L, null), 3).join()
        // The callback runs with a CoroutineScope receiver, and the 42L passed in reaches it
        // unchanged through time.value.
        assertNotNull(seen!!.first)
        assertEquals(42L, seen!!.second)
    }
}
