/*
 * Runs an endless pointer loop that lets the user drag a handle of a crop rectangle whose edges
 * are fractions of width and height. An unconsumed press near a handle stores that handle's index
 * in draggedHandle. Each later move shifts the handle's edges by the pointer delta scaled to the
 * size, writes the result to crop and reports it through onCropChange.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.flow.MutableStateFlow

class SnapSelectionContinuation(
    private val width: MutableStateFlow<Float>,
    private val height: MutableStateFlow<Float>,
    private val radius: Float,
    private val crop: MutableStateFlow<RectEdges>,
    private val draggedHandle: MutableStateFlow<Int?>,
    private val onCropChange: (RectEdges) -> Unit,
) {
    suspend fun invoke(pointer: AwaitPointerEventScope) {
        while (true) {
            val down = pointer.awaitEvent(PointerEventPass.Initial)
            // Events with no unconsumed pressed change, such as moves or releases, are skipped
            // while waiting for a press.
            val change = down.changes.firstOrNull { it.pressed && !it.isConsumed } ?: continue
            val start = change.position.packedValue
            change.consume()
            val handles = handlePositions(
                crop.value.left,
                crop.value.top,
                crop.value.right,
                crop.value.bottom,
                width.value,
                height.value,
            )
            // Squared distances are compared, so no square root is needed. With radius 24 the
            // limit is 576, so a press 10 px right of and 20 px below a handle (100 + 400 = 500)
            // selects it.
            val limit = radius * radius
            // Finds the first of the eight handles within the touch radius.
            var selectedIndex: Int? = null
            for (i in handles.indices) {
                // packedValue holds x in its high 32 bits and y in its low 32 bits, each as float
                // bits.
                val dx = Float.fromBits((start shr 32).toInt()) -
                    Float.fromBits((handles[i].packedValue shr 32).toInt())
                val dy = Float.fromBits((start and 0xffffffffL).toInt()) -
                    Float.fromBits((handles[i].packedValue and 0xffffffffL).toInt())
                if (dy * dy + dx * dx <= limit) {
                    selectedIndex = i
                    break
                }
            }
            // A press away from every handle leaves draggedHandle untouched.
            if (selectedIndex == null) continue
            // draggedHandle holds the dragged handle's index until release.
            draggedHandle.value = selectedIndex
            // Each move is measured from the previous event's position, not from the press.
            var lastPoint = start
            while (true) {
                val event = pointer.awaitEvent(PointerEventPass.Initial)
                // Only the first change is followed, and an event with no changes ends the drag.
                val current = event.changes.firstOrNull() ?: break
                val position = current.position.packedValue
                if (current.positionChange() != Offset.Zero) {
                    current.consume()
                    // A 30 px move across a view 300 px wide gives moveX 0.1, matching the
                    // fractional crop edges.
                    val moveX = (Float.fromBits((position shr 32).toInt()) -
                        Float.fromBits((lastPoint shr 32).toInt())) / width.value
                    val moveY = (Float.fromBits((position and 0xffffffffL).toInt()) -
                        Float.fromBits((lastPoint and 0xffffffffL).toInt())) / height.value
                    val left = crop.value.left
                    val top = crop.value.top
                    val right = crop.value.right
                    val bottom = crop.value.bottom
                    // Moved edges stay inside 0..1 and at least 0.02 apart from the opposite edge.
                    val edges = when (selectedIndex) {
                        // Index 0 moves left and top, 1 top, 2 top and right, 3 bottom, 4 left, 5
                        // right, 6 left and bottom, and 7 right and bottom.
                        0 -> RectEdges(
                            (left + moveX).coerceIn(0.0f, right - 0.02f),
                            (top + moveY).coerceIn(0.0f, bottom - 0.02f),
                            right,
                            bottom,
                        )
                        1 -> RectEdges(left, (top + moveY).coerceIn(0.0f, bottom - 0.02f), right, bottom)
                        2 -> RectEdges(
                            left,
                            (top + moveY).coerceIn(0.0f, bottom - 0.02f),
                            (right + moveX).coerceIn(left + 0.02f, 1.0f),
                            bottom,
                        )
                        3 -> RectEdges(
                            left,
                            top,
                            right,
                            (bottom + moveY).coerceIn(top + 0.02f, 1.0f),
                        )
                        // With left 0.5, right 0.6 and moveX 0.2, left becomes 0.7, which is
                        // clamped to 0.58.
                        4 -> RectEdges(
                            (left + moveX).coerceIn(0.0f, right - 0.02f),
                            top,
                            right,
                            bottom,
                        )
                        5 -> RectEdges(
                            left,
                            top,
                            (right + moveX).coerceIn(left + 0.02f, 1.0f),
                            bottom,
                        )
                        6 -> RectEdges(
                            (left + moveX).coerceIn(0.0f, right - 0.02f),
                            top,
                            right,
                            (bottom + moveY).coerceIn(top + 0.02f, 1.0f),
                        )
                        7 -> RectEdges(
                            left,
                            top,
                            (right + moveX).coerceIn(left + 0.02f, 1.0f),
                            (bottom + moveY).coerceIn(top + 0.02f, 1.0f),
                        )
                        else -> RectEdges(left, top, right, bottom)
                    }
                    // crop is written before onCropChange runs, so the callback receives the new
                    // edges read back from crop.
                    crop.value = edges
                    onCropChange(crop.value)
                    lastPoint = position
                }
                // The drag ends on an event where nothing is pressed, and any move in that same
                // event has already been applied.
                if (!event.changes.any { it.pressed }) break
            }
            draggedHandle.value = null
        }
    }
}
