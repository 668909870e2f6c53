/*
 * Does the blocking work of the editor's image pipeline as suspend-lambda tasks, and the
 * constructor used picks the form. A task built with a Uri decodes the image into a mutable
 * ARGB_8888 bitmap or reports failure through errorState. A task built with a working bitmap and
 * an EditSnapshot returns renderEdits' output. renderEdits works in plain int arrays and writes
 * into a fresh bitmap.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import kotlin.coroutines.Continuation
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Background step of the editor's jobs: the decode form reads [uri] into a bitmap (ImageLoadJob
 * kind 1), the transform form renders [working] with [snapshot]'s edits (kind 2).
 */
class LoadRequestTask private constructor(
    @JvmField val editor: RenderOptions,
    @JvmField val appContext: Context?,
    @JvmField val uri: Uri?,
    @JvmField val working: Bitmap?,
    @JvmField val snapshot: EditSnapshot?,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion) {
    /** Always 0: neither form suspends. */
    @JvmField
    var label: Int = 0

    constructor(completion: Continuation<Any?>?, editor: RenderOptions, context: Context, uri: Uri) :
        this(editor, context, uri, null, null, completion)

    /**
     * Sets working and snapshot together, which is what lets invokeSuspend assert the snapshot
     * whenever working is set.
     */
    constructor(editor: RenderOptions, working: Bitmap, snapshot: EditSnapshot, completion: Continuation<Any?>?) :
        this(editor, null, null, working, snapshot, completion)

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> =
        LoadRequestTask(editor, appContext, uri, working, snapshot, completion)

    override fun invokeSuspend(param: Any?): Any? {
        if (label != 0) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        CoroutineSupport.throwOnFailure(param)
        // The sharpen flag is read from the editor when the task runs, not taken from the
        // snapshot.
        if (working != null) return renderEdits(working, snapshot!!, editor.edgeEnhancedState.value)
        // Unreadable (no stream, no permission) and undecodable both end in null.
        val decoded = try {
            appContext!!.contentResolver.openInputStream(uri!!)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inMutable = true })
            }
        } catch (e: Exception) {
            null
        }
        if (decoded == null) {
            // Null is returned and the message is left in errorState for the UI to show.
            editor.errorState.value = "Can't open this image"
            return null
        }
        // A decode that is already mutable and in ARGB_8888 is used as is. Anything else is copied
        // into that form and the decoded bitmap is recycled, so only the returned bitmap stays
        // live.
        if (decoded.config == Bitmap.Config.ARGB_8888 && decoded.isMutable) return decoded
        return decoded.copy(Bitmap.Config.ARGB_8888, true).also { decoded.recycle() }
    }
}

/**
 * The editor's render, always into a new mutable bitmap: crops [source] to the snapshot's 0..1
 * rect, turns it clockwise by its rotation (rounded to quarter turns), then per pixel applies
 * exposure, brightness, contrast and saturation, and a 3×3 sharpen when [sharpen] is set.
 * The snapshot's bitmap is not read; [source] stands for it.
 */
fun renderEdits(source: Bitmap, snapshot: EditSnapshot, sharpen: Boolean): Bitmap {
    val crop = snapshot.crop
    // Edges become pixel bounds, clamped so that at least a 1×1 area stays inside the image. For
    // example, width 100 with left 0.25 and right 0.75 gives x0 25 and cw 50, while left = right =
    // 0.5 gives cw 1.
    val x0 = (crop.left * source.width).toInt().coerceIn(0, source.width - 1)
    val y0 = (crop.top * source.height).toInt().coerceIn(0, source.height - 1)
    val cw = ((crop.right * source.width).toInt() - x0).coerceIn(1, source.width - x0)
    val ch = ((crop.bottom * source.height).toInt() - y0).coerceIn(1, source.height - y0)
    val cropped = IntArray(cw * ch)
    source.getPixels(cropped, 0, cw, x0, y0, cw, ch)
    // Rotation snaps to the nearest quarter turn modulo 4: -90 gives 3 and 450 gives 1; odd turns
    // swap the output's width and height.
    val turns = Math.floorMod((snapshot.rotation / 90f).roundToInt(), 4)
    val w = if (turns % 2 == 0) cw else ch
    val h = if (turns % 2 == 0) ch else cw
    val gain = 2f.pow(snapshot.exposure)
    val offset = snapshot.brightness * 255f
    val contrast = 1f + snapshot.contrast
    val saturation = 1f + snapshot.saturation
    val out = IntArray(w * h)
    for (y in 0 until h) for (x in 0 until w) {
        // Maps each output pixel back to its source in the crop. Turn 1 takes the output's
        // top-left from the crop's bottom-left (clockwise), and turn 3 takes it from the crop's
        // top-right.
        val p = cropped[when (turns) {
            0 -> y * cw + x
            1 -> (ch - 1 - x) * cw + y
            2 -> (ch - 1 - y) * cw + cw - 1 - x
            else -> x * cw + cw - 1 - y
        }]
        // Exposure, brightness and contrast per channel, then saturation around the luminance.
        val r = (Color.red(p) * gain + offset - 128f) * contrast + 128f
        val g = (Color.green(p) * gain + offset - 128f) * contrast + 128f
        val b = (Color.blue(p) * gain + offset - 128f) * contrast + 128f
        val luma = 0.299f * r + 0.587f * g + 0.114f * b
        out[y * w + x] = Color.argb(
            Color.alpha(p),
            (luma + (r - luma) * saturation).roundToInt().coerceIn(0, 255),
            (luma + (g - luma) * saturation).roundToInt().coerceIn(0, 255),
            (luma + (b - luma) * saturation).roundToInt().coerceIn(0, 255)
        )
    }
    if (sharpen) {
        // 5× the pixel minus its four neighbours, per channel; the border stays as it is.
        val plain = out.copyOf()
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            // Keeps the alpha byte while the loop fills blue, green and red at shifts 0, 8 and 16.
            // A flat area stays the same, since 5a - 4a = a. Images 2 pixels wide or high have no
            // inner pixels and are not sharpened.
            var p = plain[i] and -0x1000000
            for (shift in 0..16 step 8) {
                fun at(j: Int) = (plain[j] shr shift) and 255
                val v = 5 * at(i) - at(i - 1) - at(i + 1) - at(i - w) - at(i + w)
                p = p or (v.coerceIn(0, 255) shl shift)
            }
            out[i] = p
        }
    }
    val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    result.setPixels(out, 0, w, 0, 0, w, h)
    return result
}
