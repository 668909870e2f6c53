/*
 * Holds an image's pending and displayed bitmaps and the settings for its next render.
 * scheduleRender launches a ProcessBitmapLambda with the turns and options current at that moment.
 * RenderBitmapBlock performs a render through renderEdits, folding the extra quarter turns into
 * the rotation and tagging the snapshot with generation.
 */
package unnamed

import android.graphics.Bitmap
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * An image whose pending bitmap is rendered in the background (ProcessBitmapLambda) and then
 * displayed; [frameDelayMillis] is how long DispatchSuspendLambda kind 1 waits before re-rendering.
 */
class ImageState(@JvmField val frameDelayMillis: Long = 16L) {
    /** Guards the bitmaps and [generation]. */
    val mutex = SuspendMutex()

    /** The bitmap waiting to be rendered; null when none waits. */
    val pendingBitmapState = MutableStateFlow<Bitmap?>(null)
    fun pendingBitmap(): Bitmap? = pendingBitmapState.value

    /** The last rendered bitmap, shown to the user. */
    val displayedBitmapState = MutableStateFlow<Bitmap?>(null)
    fun displayedBitmap(): Bitmap? = displayedBitmapState.value

    /** Number of the newest render request; an older render's output is dropped. */
    var generation: Int = 0

    /** Extra clockwise quarter turns for the next render. */
    private var turns = 0

    /** The edits for the next render. */
    private var options = RenderOptions()

    /**
     * Renders run on Dispatchers.Default; with a SupervisorJob, one failed render does not stop
     * later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun setIndex(index: Int) { turns = index }

    fun setOptions(options: RenderOptions) { this.options = options }

    /** Renders the pending bitmap, if any, with the current turns and options. */
    fun scheduleRender() {
        // Captures turns and the current options object at launch. A later setIndex or setOptions
        // does not reach this render, but changes made inside that same options object do.
        CoroutineBuilders.launch(scope, null, ProcessBitmapLambda(this, turns, options, null), 3)
    }
}

/** The editor's render ([renderEdits]) of [source] with [options]' edits, turned [index] more quarter turns. */
class RenderBitmapBlock(
    @JvmField val source: Bitmap,
    @JvmField val index: Int,
    @JvmField val image: ImageState,
    @JvmField val options: RenderOptions,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion) {
    /** Always 0: the render does not suspend. */
    @JvmField
    var label: Int = 0

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> =
        RenderBitmapBlock(source, index, image, options, completion)

    override fun invokeSuspend(param: Any?): Any? {
        if (label != 0) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        CoroutineSupport.throwOnFailure(param)
        val o = options
        // Tagged with the image's request number; the render itself does not read it.
        val snapshot = EditSnapshot(
            source, o.brightness.value, o.contrast.value, o.saturation.value,
            o.exposure.value, o.rotation() + 90 * index, o.cropState.value, image.generation
        )
        // Returns the bitmap directly and never COROUTINE_SUSPENDED, so invoke completes
        // synchronously. For example, an options rotation of 90 with index 1 gives 180, a half
        // turn in renderEdits.
        return renderEdits(source, snapshot, o.edgeEnhancedState.value)
    }
}
