/*
 * Drives SnapSelectionContinuation with synthetic pointer events on a 500×400 view. It checks
 * which crop handle is grabbed and how the crop, as 0..1 edges, follows the pointer. Each drag
 * builds a new handler but shares the crop, dragged and reported fields, so drags within one test
 * accumulate.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class CropDragTest {
    private val crop = MutableStateFlow(RectEdges())
    private val dragged = MutableStateFlow<Int?>(null)
    private val reported = mutableListOf<RectEdges>()

    /** Presses at [from], moves to [to] and releases there, on a 500×400 view; returns the handle held while moving. */
    private fun drag(from: Offset, to: Offset): Int? = runBlocking {
        withTimeout(5000) {
            // The callback appends each crop it reports; one corner drag yields exactly one
            // report.
            val snap = SnapSelectionContinuation(MutableStateFlow(500f), MutableStateFlow(400f), 24f, crop, dragged) {
                reported += it
            }
            val node = PointerNode { awaitPointerEventScope(snap::invoke) }
            // The handler loops over pointer events, so it is launched, given a yield to start
            // waiting, and cancelled at the end.
            val job = CoroutineBuilders.launch(this, null, DispatchSuspendLambda(node, null, 5), 3)
            yield()
            fun send(at: Offset, last: Offset, pressed: Boolean, was: Boolean) = node.dispatch(
                PointerEvent(listOf(PointerInputChange(PointerId(0), 0, at, pressed, 0, last, was, false))),
            )
            // The drag is a press, then a move that carries the previous position and pressed
            // state, then a release in place.
            send(from, from, true, false)
            send(to, from, true, true)
            // Read before the release, because the release clears it.
            val held = dragged.value
            send(to, to, false, true)
            assertEquals(null, dragged.value)
            job.cancel()
            held
        }
    }

    @Test
    fun cornerDragMovesItsTwoEdgesAndReports() {
        assertEquals(0, drag(Offset(0f, 0f), Offset(50f, 40f)))
        // 50/500 and 40/400 are both 0.1, so left and top move while right and bottom stay at 1.
        assertEquals(RectEdges(0.1f, 0.1f, 1f, 1f), crop.value)
        assertEquals(listOf(crop.value), reported)
    }

    @Test
    fun midpointDragMovesOnlyItsEdge() {
        // Each midpoint moves one edge and ignores motion along it: the bottom goes to 360/400 =
        // 0.9 even though x also changed.
        drag(Offset(250f, 400f), Offset(300f, 360f))
        assertEquals(RectEdges(0f, 0f, 1f, 0.9f), crop.value)
        drag(Offset(0f, 180f), Offset(50f, 150f))
        assertEquals(RectEdges(0.1f, 0f, 1f, 0.9f), crop.value)
        // The right edge follows x only: 450/500 = 0.9.
        drag(Offset(500f, 180f), Offset(450f, 100f))
        assertEquals(RectEdges(0.1f, 0f, 0.9f, 0.9f), crop.value)
        drag(Offset(250f, 0f), Offset(200f, 40f))
        assertEquals(RectEdges(0.1f, 0.1f, 0.9f, 0.9f), crop.value)
    }

    @Test
    fun pressAwayFromHandlesChangesNothing() {
        // A press at the centre grabs no handle, so the drag changes and reports nothing.
        assertEquals(null, drag(Offset(250f, 200f), Offset(300f, 250f)))
        assertEquals(RectEdges(), crop.value)
        assertEquals(emptyList<RectEdges>(), reported)
    }
}
