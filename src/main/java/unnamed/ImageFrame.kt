/*
 * Turns Android's Choreographer into a Compose MonotonicFrameClock, so frame waits in coroutines
 * follow the display's frames.
 */
package unnamed

import android.view.Choreographer
import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.suspendCancellableCoroutine

/** A frame source: each withFrameNanos waits for the [choreographer]'s next frame and runs onFrame with its time. */
class ImageFrame(@JvmField val choreographer: Choreographer = Choreographer.getInstance()) : MonotonicFrameClock {
    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = suspendCancellableCoroutine { continuation ->
        val callback = Choreographer.FrameCallback { continuation.resumeWith(runCatching { onFrame(it) }) }
        choreographer.postFrameCallback(callback)
        // A cancelled wait removes its callback, so no later frame runs onFrame.
        continuation.invokeOnCancellation { choreographer.removeFrameCallback(callback) }
    }
}

/** The per-frame callback of a frame wait: returns the frame's time in nanoseconds. [kind] is the lambda id the caller passes. */
class Request(@JvmField val kind: Int) : (Long) -> Any? {
    override fun invoke(frameTimeNanos: Long): Any? = frameTimeNanos
}
