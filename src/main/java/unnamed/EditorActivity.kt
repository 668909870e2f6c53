/*
 * Wires the editor to the screen. Touches on the ImageView are turned into Compose
 * PointerInputChanges and queued on a PointerNode, whose handler feeds them to a
 * SnapSelectionContinuation. The callback it is given stores its argument through setCrop and
 * launches an ImageLoadJob. Each bitmap in resultBitmapState is copied under the editor's mutex
 * and then posted to the UI thread. Every job runs in one scope, and onDestroy cancels that scope.
 */
package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntSize
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * The editor's start: loads the image of the intent's Uri, shows the rendered result stretched over one view, and
 * re-renders with the crop that dragging a handle on that view (the view spans the image's 0..1 edges) sets.
 * A load error replaces the view with its message.
 */
class EditorActivity : Activity() {
    /**
     * With a SupervisorJob, a failing job or collector does not cancel the other jobs of the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val editor = RenderOptions()

    /** Shows a copy of the editor's result bitmap. */
    lateinit var view: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_XY }
        this.view = view
        setContentView(view)
        // These stay at 1 until the first touch reports the view's real size.
        val width = MutableStateFlow(1f)
        val height = MutableStateFlow(1f)
        // 24 dp in pixels, e.g. 72 px at density 3.
        val radius = 24 * resources.displayMetrics.density
        val drag = SnapSelectionContinuation(width, height, radius, editor.cropState, MutableStateFlow(null)) {
            editor.setCrop(it)
            CoroutineBuilders.launch(scope, null, ImageLoadJob(editor, null), 3)
        }
        val node = PointerNode { awaitPointerEventScope(drag::invoke) }
        CoroutineBuilders.launch(scope, null, DispatchSuspendLambda(node, null, 5), 3)
        var previous: PointerInputChange? = null
        view.setOnTouchListener { _, event ->
            width.value = view.width.toFloat()
            height.value = view.height.toFloat()
            node.size = IntSize(view.width, view.height)
            val at = Offset(event.x, event.y)
            // Every other action, such as a down or a move, counts as pressed.
            val pressed = event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL
            val last = previous
            val change = PointerInputChange(
                PointerId(0), event.eventTime, at, pressed,
                last?.uptimeMillis ?: event.eventTime, last?.position ?: at, last?.pressed ?: false, false,
            )
            // The change is kept only while pressed, so after an up the next down starts with its
            // own time and position and previousPressed false. For example, a down at (10,10)
            // followed by a move to (20,10) gives the move previousPosition (10,10) and
            // previousPressed true.
            previous = change.takeIf { pressed }
            node.dispatch(PointerEvent(listOf(change)))
            // Returning true claims the gesture, so the view keeps sending its later events.
            true
        }
        scope.launch {
            editor.resultBitmapState.filterNotNull().collect { bitmap ->
                resultCopy(bitmap)?.let { view.post { view.setImageBitmap(it) } }
            }
        }
        scope.launch {
            editor.errorState.filterNotNull().collect { message ->
                view.post { setContentView(TextView(this@EditorActivity).apply { text = message }) }
            }
        }
        CoroutineBuilders.launch(scope, null, ImageLoadJob(null, editor, this, intent.data ?: Uri.EMPTY), 3)
    }

    /** A copy of [bitmap] taken under the editor's mutex, so a render cannot recycle it meanwhile; null if it was. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun resultCopy(bitmap: Bitmap): Bitmap? {
        // Hands the coroutine's continuation straight to lock, which returns at once when the
        // mutex is free and otherwise suspends until the lock is granted.
        suspendCoroutineUninterceptedOrReturn<Any?> { editor.mutex.lock(it as Continuation<Any?>) }
        try {
            // Bitmap.copy can itself return null, and the caller's let skips that case too.
            return if (bitmap.isRecycled) null else bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } finally {
            editor.mutex.unlock(null)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
