/*
 * Moves the owner's Dp value to targetValue and does nothing when it is already there. Without
 * animate it snaps; with animate it animates toward targetEvent, starting from the event that
 * matches the current value, or from null.
 */
package unnamed

import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

class SizeAnimationContinuation(
    private val owner: ValueSource,
    private val targetValue: Dp,
    private val animate: Boolean,
    private val spec: ElevationSpec,
    private val targetEvent: UiEvent,
) {
    suspend fun invoke(scope: CoroutineScope) {
        val current = owner.valueState.value
        if (current != targetValue) {
            if (!animate) {
                owner.snapTo(targetValue)
            } else {
                // Picks the event that led to the value currently shown.
                var from: UiEvent? = null
                // Zero is checked first, so if spec.hovered were also zero, the press event would
                // be chosen.
                if (current == Dp(0.0f)) {
                    from = PressEvent(0L)
                } else if (current == spec.hovered) {
                    from = HoverEvent()
                } else if (current == spec.focused) {
                    from = FocusEvent()
                }
                animateBetween(owner, targetValue, from, targetEvent)
            }
        }
    }
}
