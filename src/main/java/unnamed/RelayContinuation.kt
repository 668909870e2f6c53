package unnamed

import kotlinx.coroutines.CoroutineScope

class RelayContinuation(
    private val owner: ContextResolver,
    private val source: PressEvent,
    private val variant: Int,
) {
    // Variants 0 and 1 report a release of the press, 2 the press itself, any other a cancel.
    suspend fun invoke(scope: CoroutineScope) {
        // With no event source set at this moment, the event is dropped rather than held for
        // later.
        val target = owner.eventSource ?: return
        when (variant) {
            0, 1 -> target.invoke(ReleaseEvent(source))
            2 -> target.invoke(source)
            else -> target.invoke(CancelEvent(source))
        }
    }
}
