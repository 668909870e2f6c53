/*
 * Checks, under Robolectric so that real Bitmap pixels can be read, how an ImageState turns its
 * pending bitmap into the displayed one. Each test seeds pendingBitmapState and
 * displayedBitmapState directly, then runs a job to completion with join. It then reads back the
 * displayed bitmap, the pending bitmap and whether the inputs were recycled. The cases are a full
 * rotate-and-swap, a render made stale by a generation bump, and the delayed path, which renders
 * only when a pending bitmap exists.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageStateTest {
    /** A 2×1 strip: red on the left, blue on the right. */
    private fun strip(): Bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).apply {
        setPixel(0, 0, Color.RED)
        setPixel(1, 0, Color.BLUE)
    }

    @Test
    fun rendersPendingAndSwapsIt() = runBlocking {
        val image = ImageState()
        val source = strip()
        val old = strip()
        image.pendingBitmapState.value = source
        image.displayedBitmapState.value = old
        // Joining the launched job means every assertion below sees the render's final state.
        CoroutineBuilders.launch(this, null, ProcessBitmapLambda(image, 1, RenderOptions(), null), 3).join()
        val shown = image.displayedBitmap()!!
        // One clockwise quarter turn puts the left pixel on top.
        assertEquals(1 to 2, shown.width to shown.height)
        assertEquals(Color.RED, shown.getPixel(0, 0))
        assertEquals(Color.BLUE, shown.getPixel(0, 1))
        // Two strip() calls give distinct objects, so this proves both the consumed source and the
        // replaced display were recycled.
        assertTrue(source.isRecycled && old.isRecycled)
        assertNull(image.pendingBitmap())
    }

    @Test
    fun overtakenRenderIsNotDisplayed() = runBlocking {
        val image = ImageState()
        val source = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)
        image.pendingBitmapState.value = source
        val job = CoroutineBuilders.launch(this, null, ProcessBitmapLambda(image, 0, RenderOptions(), null), 3)
        // The render has taken generation 1 and runs in the background; a newer request comes in.
        yield()
        image.generation++
        job.join()
        // A stale render must leave no trace: nothing shown, the source still pending and not
        // recycled, so a newer render can still use it.
        assertNull(image.displayedBitmap())
        assertSame(source, image.pendingBitmap())
        assertFalse(source.isRecycled)
    }

    @Test
    fun delayedRenderOnlyWithPendingBitmap() = runBlocking {
        val image = ImageState(frameDelayMillis = 50)
        val start = System.nanoTime()
        CoroutineBuilders.launch(this, null, DispatchSuspendLambda(image, null, 1), 3).join()
        // Here 50_000_000 ns is 50 ms, so the job waits out the full frame delay even with nothing
        // pending, and still shows nothing.
        assertTrue(System.nanoTime() - start >= 50_000_000)
        assertNull(image.displayedBitmap())
        image.pendingBitmapState.value = strip()
        CoroutineBuilders.launch(this, null, DispatchSuspendLambda(image, null, 1), 3).join()
        // The result appears asynchronously, so the test waits on the flow for a non-null value,
        // bounded at ten seconds; the 2×1 size shows this path does not rotate.
        val shown = withTimeout(10_000) { image.displayedBitmapState.first { it != null }!! }
        assertEquals(2 to 1, shown.width to shown.height)
    }
}
