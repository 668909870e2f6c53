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
        // Nothing happens when the shown value already equals the target.
        if (current != targetValue) {
            if (!animate) {
                owner.snapTo(targetValue)
            } else {
                // Picks the event that led to the value currently shown.
                val previous = owner.valueState.value
                var from: UiEvent? = null
                if (previous == Dp(0.0f)) {
                    from = PressEvent(0L)
                } else if (previous == spec.hovered) {
                    from = HoverEvent()
                } else if (previous == spec.focused) {
                    from = FocusEvent()
                }
                // from stays null when the current value matches none of the checks above.
                animateBetween(owner, targetValue, from, targetEvent)
            }
        }
    }
}
