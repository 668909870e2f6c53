/*
 * Hosts a Compose pointer-input handler outside Compose. The host converts touches and calls
 * dispatch, which queues them on an unbounded channel. The handler, started as a coroutine, calls
 * awaitPointerEventScope, and the scope made there takes events off that channel one at a time.
 * handlePositions turns a 0..1 crop into the pixel points of its eight handles.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The scope's next event. A function-typed property rather than a suspend extension: the scope restricts
 * suspension, so only a function value may be called on it from outside its own extensions.
 */
val AwaitPointerEventScope.awaitEvent: suspend (PointerEventPass) -> PointerEvent get() = ::awaitPointerEvent

/**
 * The crop's eight handles in pixels, in the order SnapSelectionContinuation's branches move them:
 * top-left, top, top-right, bottom, left, right, bottom-left, bottom-right.
 */
fun handlePositions(left: Float, top: Float, right: Float, bottom: Float, width: Float, height: Float): List<Offset> {
    // Example: left 0.1, right 0.5 and width 200 give x0 20, x1 100 and midX 60.
    val x0 = left * width
    val x1 = right * width
    val y0 = top * height
    val y1 = bottom * height
    val midX = (x0 + x1) / 2
    val midY = (y0 + y1) / 2
    return listOf(
        Offset(x0, y0), Offset(midX, y0), Offset(x1, y0), Offset(midX, y1),
        Offset(x0, midY), Offset(x1, midY), Offset(x0, y1), Offset(x1, y1),
    )
}

/**
 * A pointer input node run by DispatchSuspendLambda kind 5: [pointerInputEventHandler] runs with this node as its
 * PointerInputScope and receives, in awaitPointerEventScope, the events the host passes to [dispatch], each once,
 * on the host's thread. Sizes are in pixels (density 1).
 */
class PointerNode(@JvmField val pointerInputEventHandler: PointerInputEventHandler) :
    PointerInputScope, Density by Density(1f) {
    /**
     * UNLIMITED capacity lets trySend succeed without waiting, so dispatch never blocks the host's
     * touch thread, and events wait here until the handler asks for them.
     */
    private val events = Channel<PointerEvent>(Channel.UNLIMITED)

    /** The host view's size in pixels. */
    override var size: IntSize = IntSize.Zero

    /** Android's default timeouts and touch slop. */
    override val viewConfiguration: ViewConfiguration = object : ViewConfiguration {
        override val longPressTimeoutMillis = 400L
        override val doubleTapTimeoutMillis = 300L
        override val doubleTapMinTimeMillis = 40L
        override val touchSlop = 8f
    }

    /** Queues a pointer event from the host for the handler. */
    fun dispatch(event: PointerEvent) {
        events.trySend(event)
    }

    /** Runs [block] as its own coroutine with an empty context, as a scope that restricts suspension requires. */
    override suspend fun <R> awaitPointerEventScope(block: suspend AwaitPointerEventScope.() -> R): R {
        val node = this
        val scope = object : AwaitPointerEventScope, Density by node {
            // Empty until the first event arrives, then the last event received.
            override var currentEvent = PointerEvent(emptyList())
            // Read through to the node, so size changes the host makes later are seen here.
            override val size get() = node.size
            override val viewConfiguration get() = node.viewConfiguration
            // The pass argument is not read: every call takes the next queued event.
            override suspend fun awaitPointerEvent(pass: PointerEventPass): PointerEvent =
                events.receive().also { currentEvent = it }
        }
        // The outer coroutine stays suspended until block finishes, then resumes with block's
        // value or exception.
        return suspendCancellableCoroutine { outer ->
            block.startCoroutine(scope, Continuation(EmptyCoroutineContext) { outer.resumeWith(it) })
        }
    }
}
