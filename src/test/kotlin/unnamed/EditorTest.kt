/*
 * Tests RenderOptions with its load and render jobs run directly: a PNG load, rotation, crop and
 * brightness in a render, failed loads, and a stale render being dropped. Renders are joined
 * through runBlocking, while a load is followed by waiting on the result and busy flows rather
 * than on join alone.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Native graphics, so that a file that is no image fails to decode as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A grey 4×2 image whose top-left pixel is (10, 20, 30). */
    private fun image(): Bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.GRAY)
        // Only the top-left pixel differs, so it shows where the source's corner lands.
        setPixel(0, 0, Color.rgb(10, 20, 30))
    }

    private fun fileUri(write: (File) -> Unit): Uri =
        Uri.fromFile(File.createTempFile("editor", ".png").also(write))

    /**
     * Runs a job as a child of the given scope, the way RenderOptions.onImageReplaced does in its
     * own scope.
     */
    private fun CoroutineScope.start(job: Function2<Any?, Any?, Any?>) = CoroutineBuilders.launch(this, null, job, 3)

    /**
     * Renders the editor's current source and settings and returns the result, which must exist
     * once the join returns.
     */
    private fun render(editor: RenderOptions): Bitmap = runBlocking {
        start(ImageLoadJob(editor, null)).join()
        editor.resultBitmap()!!
    }

    @Test
    fun loadsPngThenRenders() = runBlocking {
        val editor = RenderOptions()
        editor.setRotation(90)
        editor.setCrop(RectEdges(0f, 0f, 0.5f, 1f))
        val uri = fileUri { f -> f.outputStream().use { image().compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // ImageLoadJob with a context and a Uri loads the image.
        start(ImageLoadJob(null, editor, context, uri)).join()
        val result = withTimeout(10_000) { editor.resultBitmapState.first { it != null }!! }
        withTimeout(10_000) { editor.busyState.first { !it } }
        assertEquals(Color.rgb(10, 20, 30), editor.sourceBitmap()!!.getPixel(0, 0))
        assertEquals(4 to 2, result.width to result.height)
        // A successful load resets rotation and crop, which is why the result keeps the source's
        // 4×2 despite the quarter turn and half crop set beforehand.
        assertEquals(0 to RectEdges(), editor.rotation() to editor.cropState.value)
    }

    @Test
    fun rendersTurnCropAndBrightness() {
        val editor = RenderOptions()
        editor.sourceBitmapState.value = image()
        editor.setRotation(90)
        // A quarter turn swaps the sides: 4×2 becomes 2×4.
        assertEquals(2 to 4, render(editor).let { it.width to it.height })
        editor.setRotation(0)
        editor.setCrop(RectEdges(0f, 0f, 0.5f, 1f))
        editor.brightness.value = 0.2f
        val result = render(editor)
        assertEquals(2 to 2, result.width to result.height)
        // Half the width of 4×2 leaves 2×2; brightness 0.2 adds 0.2 × 255 = 51 to each channel, so
        // (10, 20, 30) becomes (61, 71, 81).
        assertEquals(Color.rgb(61, 71, 81), result.getPixel(0, 0))
    }

    @Test
    fun unreadableUriSetsError() = runBlocking {
        // A missing file and a file of plain text both fail to load.
        for (uri in listOf(Uri.fromFile(File("/no/such.png")), fileUri { it.writeText("not an image") })) {
            val editor = RenderOptions()
            val source = image()
            editor.sourceBitmapState.value = source
            editor.setRotation(90)
            start(ImageLoadJob(null, editor, context, uri)).join()
            assertNotNull(editor.errorState.value)
            assertFalse(editor.busyState.value)
            assertSame(source, editor.sourceBitmap())
            // A failed load leaves the previous source, the rotation and the absent result
            // untouched, and clears the busy flag.
            assertEquals(null to 90, editor.resultBitmap() to editor.rotation())
        }
    }

    @Test
    fun staleRenderIsDropped() = runBlocking {
        val editor = RenderOptions()
        editor.sourceBitmapState.value = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)
        val stale = start(ImageLoadJob(editor, null))
        // The stale render has taken its snapshot and transforms the whole image in the background.
        yield()
        // The crop changes after the stale render took its snapshot, so only the newer render sees
        // it.
        editor.setCrop(RectEdges(0f, 0f, 0.01f, 0.01f))
        start(ImageLoadJob(editor, null)).join()
        stale.join()
        // 800 × 0.01 = 8: the newer render's result stays even if the stale one finishes later,
        // because its older generation makes it drop its output.
        assertEquals(8, editor.resultBitmap()!!.width)
        assertFalse(editor.busyState.value)
    }
}
