/*
 * Delays on the owner's timer. When forward is true, delayMillis goes in the first argument;
 * otherwise it goes in the second, with zero in the other.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class DelayedToggleContinuation(
    private val forward: Boolean,
    private val owner: ViewHolderData,
    private val delayMillis: Long,
) {
    suspend fun invoke(scope: CoroutineScope) {
        val timer = owner.timer
        if (!forward) {
            timer.delay(0L, delayMillis)
        } else {
            timer.delay(delayMillis, 0L)
        }
    }
}
