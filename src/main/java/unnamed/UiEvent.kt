/*
 * Models an element's interactions as UiEvents that an EventSource broadcasts through a shared
 * flow, while EventCollector folds the stream into an EventBuffer of the interactions still in
 * effect. A ReleaseEvent or CancelEvent carries the PressEvent it ends, and the buffer removes
 * that press by equality, which for these classes is identity, so the ending event must carry the
 * very instance that was pressed.
 */
package unnamed

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/** A user interaction with an element. */
sealed interface UiEvent

/** A press at [position] (an Offset's packed x and y). */
class PressEvent(@JvmField val position: Long) : UiEvent

/** The end of [press] by lifting the pointer. */
class ReleaseEvent(@JvmField val press: PressEvent) : UiEvent

/** The end of [press] without a click. */
class CancelEvent(@JvmField val press: PressEvent) : UiEvent

class HoverEvent : UiEvent

class FocusEvent : UiEvent

/** Where RelayContinuation reports presses; null while no event source is set. */
class ContextResolver(@JvmField var eventSource: EventSource? = null)

/** Emits the interactions of an element to whoever collects [events]. */
class EventSource {
    /** Events are dropped while nobody collects, as Compose's MutableInteractionSource does. */
    @JvmField
    val events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Never suspends: with 16 extra slots and DROP_OLDEST, a slow collector loses the oldest
     * events instead of holding up the emitter.
     */
    suspend fun invoke(event: UiEvent) = events.emit(event)
}

/** Collects the events into [collector]. */
suspend fun Flow<UiEvent>.dispatch(collector: FlowCollector<UiEvent>) = collect(collector)

/** The interactions still in effect on an element. */
class EventBuffer {
    @JvmField
    val active: MutableList<UiEvent> = mutableListOf()
}

/** Tag 0 keeps presses in [buffer], tag 1 hovers and focuses; a release or cancel removes its press. */
class EventCollector(@JvmField val tag: Int, @JvmField val buffer: EventBuffer) : FlowCollector<UiEvent> {
    override suspend fun emit(value: UiEvent) {
        // Ends are handled first and for both tags, and removing a press that was never added does
        // nothing. Tag 0 ignores hovers and focuses, while any other tag ignores presses.
        when (value) {
            is ReleaseEvent -> buffer.active.remove(value.press)
            is CancelEvent -> buffer.active.remove(value.press)
            is PressEvent -> if (tag == 0) buffer.active.add(value)
            else -> if (tag != 0) buffer.active.add(value)
        }
    }
}
