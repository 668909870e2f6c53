/*
 * Holds a shown value in a state flow and changes it either at once with snapTo or in 16 ms steps
 * with animate, interpolating Floats and Dps alike. animateTo bridges animate to an explicit
 * continuation, and animateBetween picks a duration from the kind of transition.
 */
package unnamed

import androidx.compose.ui.unit.Dp
import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/** Holds the value source that AnimateValueLambda animates. */
class ValueHolder(@JvmField val source: ValueSource)

/** How long an animation runs, in milliseconds. */
class MotionSpec(@JvmField val duration: Long)

/** The elevations of an element; [hovered] is the one shown while a pointer hovers it, [focused] while it has focus. */
class ElevationSpec(val hovered: Dp, val focused: Dp)

/** A shown value, a Float or a Dp, that is either set at once or animated frame by frame. */
class ValueSource(initial: Any?) {
    /** The value shown now. */
    @JvmField
    val valueState = MutableStateFlow(initial)

    fun snapTo(value: Any?) {
        valueState.value = value
    }

    /** Moves the value to [target] in frames of [FRAME_MILLIS] over [spec]'s duration, ending exactly on it. */
    suspend fun animate(target: Any?, spec: MotionSpec) {
        val start = valueState.value
        // Runs ceil(duration / 16) frames: 100 ms gives t = 0, 16, …, 96, seven frames at
        // fractions 0 to 0.96. A zero or negative duration skips the loop, so nothing is divided
        // by it.
        for (t in 0L until spec.duration step FRAME_MILLIS) {
            valueState.value = mix(start, target, t.toFloat() / spec.duration)
            delay(FRAME_MILLIS)
        }
        // Lands exactly on the target after the last frame; a cancellation during a delay leaves
        // the value partway.
        valueState.value = target
    }

    companion object {
        /** One frame at 60 Hz. */
        const val FRAME_MILLIS = 16L

        fun animateTo(source: ValueSource, target: Float?, spec: MotionSpec, continuation: Continuation<Any?>): Any? =
            suspendWith(continuation) { source.animate(target, spec) }

        /** The value [fraction] of the way from [from] to [to], of [to]'s kind. */
        private fun mix(from: Any?, to: Any?, fraction: Float): Any? {
            // A null value counts as 0.
            fun number(v: Any?): Float = if (v is Dp) v.value else (v as Number?)?.toFloat() ?: 0f
            val x = number(from) + (number(to) - number(from)) * fraction
            // The result takes the target's kind: a Dp target yields Dp frames even from a Float
            // start. Any other target yields Floats, including a null target, which is set as null
            // only at the end.
            return if (to is Dp) Dp(x) else x
        }
    }
}

/** Animates [source] to [target]: 100 ms into a press, 150 ms back out of one, 120 ms between other states. */
suspend fun animateBetween(source: ValueSource, target: Dp, from: UiEvent?, to: UiEvent) {
    // The press check on the target comes first, so a press following a press takes 100 ms.
    val duration = if (to is PressEvent) 100L else if (from is PressEvent) 150L else 120L
    source.animate(target, MotionSpec(duration))
}
