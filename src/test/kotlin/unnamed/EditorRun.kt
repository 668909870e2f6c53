/*
 * Starts the editor under Robolectric on an image named on the command line and saves the first
 * bitmap its view shows as a PNG.
 */
package unnamed

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the editor on the file given as -Dimage=... and writes the image its view shows to -Dout=... (by default
 * <name>-edited.png next to the input). Not part of the normal test run: `mvn test -Dtest=EditorRun -Dimage=...`.
 */
@RunWith(RobolectricTestRunner::class)
class EditorRun {
    @Test
    fun run() {
        val image = File(System.getProperty("image") ?: error("give the image as -Dimage=/path/file.png")).absoluteFile
        // photo.png becomes photo-edited.png in the same directory.
        val out = File(System.getProperty("out") ?: "${image.parent}/${image.nameWithoutExtension}-edited.png")
        val intent = Intent(Intent.ACTION_EDIT).setData(Uri.fromFile(image))
        val activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // 12000 rounds of 10 ms give the 120 s limit.
        repeat(12000) {
            // Each round idles the main looper so that posted render results reach the view; an
            // error TextView ends the run with its message.
            shadowOf(Looper.getMainLooper()).idle()
            (content.getChildAt(0) as? TextView)?.let { error("${it.text}: $image") }
            (activity.view.drawable as BitmapDrawable?)?.bitmap?.let { shown ->
                out.outputStream().use { shown.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("${shown.width}x${shown.height} written to $out")
                // Returns on the first bitmap the view shows.
                return
            }
            Thread.sleep(10)
        }
        error("no render within 120 s")
    }
}
