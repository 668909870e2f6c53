/*
 * Dispatches an EventCollector to the owner's events, built from the target buffer and a flag: 0
 * for variant 0, and 1 for any other variant.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class DispatchContinuation(
    private val owner: EventSource,
    private val target: EventBuffer,
    private val variant: Int,
) {
    suspend fun invoke(scope: CoroutineScope) {
        when (variant) {
            0 -> owner.events.dispatch(EventCollector(0, target))
            else -> owner.events.dispatch(EventCollector(1, target))
        }
    }
}
