/*
 * Holds the photo editor's state in MutableStateFlows that a UI can observe and a render reads:
 * the source and result bitmaps, rotation, crop, tone adjustments, edge flag, mode, busy flag and
 * load error. Setters only overwrite a flow, so a change shows up in the next render and not at
 * once. A render works from an EditSnapshot stamped with [generation]; once a newer render has
 * taken its snapshot, the older one discards its bitmap, so a slow older render cannot overwrite a
 * newer result. onImageReplaced starts a render on Dispatchers.Default under a SupervisorJob, so
 * one failed render does not cancel the scope for later ones.
 */
package unnamed

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

/** The edit mode set after a load; the only mode the editor names. */
object DefaultEditMode

/** The edit state that one render works from; [generation] tells whether a newer render replaced it. */
class EditSnapshot(
    @JvmField val bitmap: Bitmap,
    @JvmField val brightness: Float,
    @JvmField val contrast: Float,
    @JvmField val saturation: Float,
    @JvmField val exposure: Float,
    /** Clockwise degrees, in quarter turns. */
    @JvmField val rotation: Int,
    @JvmField val crop: RectEdges,
    @JvmField val generation: Int
)

/** The editor: the loaded image, its adjustments and the latest rendered result. */
class RenderOptions() {
    /** True while an image loads or renders. */
    val busyState = MutableStateFlow(false)

    /** Guards the bitmaps and [generation] between loads and renders. */
    val mutex = SuspendMutex()

    /** The loaded image, unedited. */
    val sourceBitmapState = MutableStateFlow<Bitmap?>(null)
    /**
     * Reads the flow's current value without suspending; it stays null until a load succeeds or a
     * caller sets the flow directly.
     */
    fun sourceBitmap(): Bitmap? = sourceBitmapState.value

    /** The source with every edit applied; null until the first render ends. */
    val resultBitmapState = MutableStateFlow<Bitmap?>(null)
    fun resultBitmap(): Bitmap? = resultBitmapState.value

    /** Clockwise degrees, in quarter turns. */
    val rotationState = MutableStateFlow(0)
    /**
     * Stores the value as given: nothing here wraps it into 0..359 or checks that it is a multiple
     * of 90, and the shown result changes only on the next render.
     */
    fun setRotation(degrees: Int) { rotationState.value = degrees }
    fun rotation(): Int = rotationState.value

    /** The crop as 0..1 edges of the source. */
    val cropState = MutableStateFlow(RectEdges())
    /**
     * Replaces the whole crop at once; RectEdges() is the uncropped source, as the tests' resets
     * show.
     */
    fun setCrop(crop: RectEdges) { cropState.value = crop }

    /** Whether the render sharpens edges with a 3×3 kernel. */
    val edgeEnhancedState = MutableStateFlow(false)
    fun setEdgeEnhanced(enabled: Boolean) { edgeEnhancedState.value = enabled }

    /** A short message about the last failed load; null when there is none. */
    val errorState = MutableStateFlow<String?>(null)

    /** The current edit mode. */
    val modeState = MutableStateFlow(DefaultEditMode)
    fun setMode(mode: DefaultEditMode) { modeState.value = mode }

    /** Number of the newest render's snapshot; a render whose snapshot is older drops its output. */
    var generation: Int = 0

    /** Added to each channel, as a fraction of 255. */
    val brightness: MutableStateFlow<Float> = MutableStateFlow(0f)

    /** Scales each channel around 128 by 1 + contrast. */
    val contrast: MutableStateFlow<Float> = MutableStateFlow(0f)

    /** Scales each channel's distance from the pixel's luminance by 1 + saturation. */
    val saturation: MutableStateFlow<Float> = MutableStateFlow(0f)

    /** Exposure in EV: each channel is multiplied by 2^exposure. */
    val exposure: MutableStateFlow<Float> = MutableStateFlow(0f)

    /** The editor's own scope, for renders it starts itself. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Renders the newly loaded source (ImageLoadJob kind 2) in the editor's scope. */
    fun onImageReplaced() {
        // Returns nothing to wait on: the render runs in the background and its bitmap appears in
        // resultBitmapState when it ends, unless a newer render has taken over.
        CoroutineBuilders.launch(scope, null, ImageLoadJob(this, null), 3)
    }
}
