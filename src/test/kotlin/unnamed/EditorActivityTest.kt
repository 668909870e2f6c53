/*
 * Runs EditorActivity under Robolectric with an ACTION_EDIT intent and checks what its view shows.
 * Renders finish off the main thread, so await keeps idling the main looper and polling until the
 * view or content shows a value.
 */
package unnamed

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {
    /** Idles the main looper until [check] gives a value, for at most 10 s. */
    private fun <T> await(check: () -> T?): T {
        // 1000 rounds with a 10 ms sleep give the roughly 10 s limit; the first non-null result
        // returns at once.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    private fun start(uri: Uri) =
        Robolectric.buildActivity(EditorActivity::class.java, Intent(Intent.ACTION_EDIT).setData(uri)).setup()

    @Test
    fun showsTheRenderedImageAndRecropsOnDrag() {
        val file = File.createTempFile("editor", ".png")
        // A 40×20 image, red on its left half and blue on its right.
        val source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        source.eraseColor(Color.RED)
        for (y in 0 until 20) for (x in 20 until 40) source.setPixel(x, y, Color.BLUE)
        file.outputStream().use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val controller = start(Uri.fromFile(file))
        val view = controller.get().view
        val shown = await { (view.drawable as BitmapDrawable?)?.bitmap }
        assertEquals(40 to 20, shown.width to shown.height)
        assertEquals(Color.BLUE, shown.getPixel(30, 10))
        // Dragging the top-left handle to the middle of the view leaves the right half: all blue.
        val time = SystemClock.uptimeMillis()
        // Actions 0, 2 and 1 are MotionEvent's down, move and up, all sharing one timestamp.
        for ((action, x, y) in listOf(Triple(0, 0f, 0f), Triple(2, view.width / 2f, view.height / 2f), Triple(1, view.width / 2f, view.height / 2f))) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        // The old 40-wide bitmap stays shown until the new render lands, so this waits for the
        // width to change.
        val cropped = await { (view.drawable as BitmapDrawable).bitmap.takeIf { it.width == 20 } }
        // Moving the top-left corner to the centre keeps half of each side, 20×10.
        assertEquals(10, cropped.height)
        assertEquals(Color.BLUE, cropped.getPixel(0, 0))
        controller.destroy()
    }

    @Test
    fun showsTheErrorForAnUnreadableUri() {
        val activity = start(Uri.fromFile(File("/nonexistent/x.png"))).get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // A failed load replaces the content with a TextView that carries the message.
        val message = await { (content.getChildAt(0) as? TextView)?.text }
        assertEquals("Can't open this image", message.toString())
    }
}
