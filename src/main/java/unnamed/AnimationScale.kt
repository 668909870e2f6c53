/*
 * Keeps a MotionScale's scale in step with the device's animator duration scale. AnimationScale
 * turns the global setting into one StateFlow per context, and a ContentObserver refreshes that
 * flow whenever the setting changes. ScaleSyncLambda, launched as a coroutine, copies every value
 * of such a flow into MotionScale.scaleState until the coroutine is cancelled.
 */
package unnamed

import android.content.Context
import android.database.ContentObserver
import android.provider.Settings
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A motion-duration scale: [scaleState] is the factor that animation durations are multiplied by. */
class MotionScale {
    /**
     * Starts at 1, so durations stay unscaled until the first synced value arrives.
     */
    @JvmField
    val scaleState: MutableStateFlow<Float> = MutableStateFlow(1f)
}

object AnimationScale {
    /** One flow per context, so each context registers a single observer. */
    private val flows = HashMap<Context, StateFlow<Float>>()

    /** The device's animator duration scale (1 when unset), kept current by a ContentObserver on the setting. */
    fun scaleFlowFor(context: Context): StateFlow<Float> = synchronized(flows) {
        // The lock makes the check and the registration one step, so two threads asking for the
        // same new context still register only one observer; contexts are matched as HashMap keys.
        flows.getOrPut(context) {
            val resolver = context.contentResolver
            val name = Settings.Global.ANIMATOR_DURATION_SCALE
            val flow = MutableStateFlow(Settings.Global.getFloat(resolver, name, 1f))
            val observer = object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    // Rereads the setting on each notice; a MutableStateFlow ignores a write equal
                    // to its current value, so collectors see only real changes.
                    flow.value = Settings.Global.getFloat(resolver, name, 1f)
                }
            }
            resolver.registerContentObserver(Settings.Global.getUriFor(name), false, observer)
            flow
        }
    }
}

/** Collects [flow] into [motionScale]'s scale until cancelled. [kind] is the lambda id the caller passes. */
class ScaleSyncLambda(
    @JvmField val flow: StateFlow<Float>,
    @JvmField val motionScale: MotionScale,
    completion: Continuation<Any?>?,
    @JvmField val kind: Int
) : SuspendLambdaBase(2, completion) {
    @JvmField
    var label: Int = 0

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> =
        ScaleSyncLambda(flow, motionScale, completion, kind)

    override fun invokeSuspend(param: Any?): Any? {
        when (label) {
            0 -> {
                CoroutineSupport.throwOnFailure(param)
                label = 1
                val scale = motionScale.scaleState
                // A StateFlow's collection never ends on its own: only cancellation stops it.
                if (suspendWith(this) { flow.collect { scale.value = it } } === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Only resumeWith reaches this branch, and after a cancellation it hands in a
            // FailureMarker; rethrowing it lets resumeWith fail the completion.
            1 -> CoroutineSupport.throwOnFailure(param)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
