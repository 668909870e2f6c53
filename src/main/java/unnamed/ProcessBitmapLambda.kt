/*
 * Renders an image's pending bitmap off the calling thread and publishes it under the image's
 * mutex, using a generation counter to drop stale results. The first lock claims the pending
 * bitmap and increments the generation. The render then runs on Dispatchers.Default without
 * holding the lock, and the second lock compares generations before swapping bitmaps. The saved
 * fields carry locals across the three suspension points (label 1 for the first lock, 2 for the
 * render, 3 for the second lock), so invokeSuspend can rebuild its state on each resume.
 */
package unnamed

import android.graphics.Bitmap
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Takes the pending bitmap of [image], renders it in the background and, if no newer
 * request arrived meanwhile, swaps it in as the displayed bitmap.
 */
class ProcessBitmapLambda(
    @JvmField val image: ImageState,
    @JvmField val index: Int,
    @JvmField val options: RenderOptions,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Holds the mutex while waiting for the first lock, then the source bitmap for the rest of the
     * run.
     */
    @JvmField
    var savedFirst: Any? = null

    /**
     * Holds the image during the first lock, is cleared before rendering, and afterwards holds the
     * rendered bitmap.
     */
    @JvmField
    var savedSecond: Any? = null

    @JvmField
    var savedMutex: SuspendMutex? = null

    @JvmField
    var savedImage: ImageState? = null

    /**
     * Generation claimed by this run; it is compared with the image's current value before
     * anything is published.
     */
    @JvmField
    var savedGeneration: Int = 0

    @JvmField
    var label: Int = 0

    override fun runWith(receiver: Any?, completion: Any?): Any? {
        val scope = receiver as CoroutineScope?
        @Suppress("UNCHECKED_CAST")
        val continuation = completion as Continuation<Any?>?
        return (create(continuation, scope) as ProcessBitmapLambda).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> {
        return ProcessBitmapLambda(image, index, options, completion)
    }

    override fun invokeSuspend(param: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        val generation: Int
        val lockedImage: ImageState
        val renderMutex: SuspendMutex
        val rendered: Bitmap
        val source: Bitmap
        // Label 3 means the second lock has just been acquired, so every local is restored from
        // the saved fields.
        if (label == 3) {
            generation = savedGeneration
            lockedImage = savedImage as ImageState
            renderMutex = savedMutex as SuspendMutex
            rendered = savedSecond as Bitmap
            source = savedFirst as Bitmap
            CoroutineSupport.throwOnFailure(param)
        } else {
            val renderResult: Any?
            if (label == 2) {
                generation = savedGeneration
                source = savedFirst as Bitmap
                CoroutineSupport.throwOnFailure(param)
                renderResult = param
            } else {
                val pendingImage: ImageState
                val pendingMutex: SuspendMutex
                if (label == 1) {
                    pendingImage = savedSecond as ImageState
                    pendingMutex = savedFirst as SuspendMutex
                    CoroutineSupport.throwOnFailure(param)
                } else if (label == 0) {
                    CoroutineSupport.throwOnFailure(param)
                    pendingMutex = image.mutex
                    savedFirst = pendingMutex
                    savedSecond = image
                    savedGeneration = 0
                    label = 1
                    if (pendingMutex.lock(this) === suspended) return suspended
                    pendingImage = image
                } else {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val pending: Bitmap
                val nextGeneration: Int
                try {
                    // Returning here still runs the finally block, so the mutex is released even
                    // when no bitmap is pending.
                    pending = pendingImage.pendingBitmap() ?: return Unit
                    // Example: a generation of 4 becomes 5 and this run keeps 5. If another run
                    // then claims a newer pending bitmap, the counter moves to 6 and this run's
                    // result is thrown away at the later check.
                    nextGeneration = ++pendingImage.generation
                } finally {
                    pendingMutex.unlock(null)
                }
                source = pending
                generation = nextGeneration
                // Rendering starts after the unlock, so other requests can replace the pending
                // bitmap while this one works.
                val block = RenderBitmapBlock(source, index, image, options, null)
                savedFirst = source
                savedSecond = null
                savedGeneration = generation
                label = 2
                renderResult = CoroutineBuilders.withContext(Dispatchers.Default, block, this)
                if (renderResult === suspended) return suspended
            }
            rendered = renderResult as Bitmap
            renderMutex = image.mutex
            savedFirst = source
            savedSecond = rendered
            savedMutex = renderMutex
            savedImage = image
            savedGeneration = generation
            label = 3
            if (renderMutex.lock(this) === suspended) return suspended
            lockedImage = image
        }
        try {
            // a newer request replaced the pending bitmap while rendering
            if (lockedImage.generation != generation) {
                rendered.recycle()
                return Unit
            }
            // For the current generation, both the source and the previously displayed bitmap are
            // recycled before the rendered one is shown. The pending slot, index and options are
            // then reset.
            source.recycle()
            lockedImage.displayedBitmap()?.recycle()
            lockedImage.displayedBitmapState.value = rendered
            lockedImage.pendingBitmapState.value = null
            lockedImage.setIndex(0)
            lockedImage.setOptions(RenderOptions())
        } finally {
            renderMutex.unlock(null)
        }
        // A new render is scheduled only after a successful swap and outside the lock; the stale
        // and empty paths return before reaching this point.
        image.scheduleRender()
        return Unit
    }
}
