/*
 * Performs one scroll step on a semantics node: it looks up the node's offset action, calls it
 * with an Offset whose y is delta and x is zero, and returns the y value of the Offset the action
 * returns, suspending if the action does.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ScrollAxisRange
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Applies [delta] through the node's offset action and returns the amount it consumed. */
class ScaleFactorLambda(
    @JvmField val scaleHolder: ScaleHolder,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField var label: Int = 0
    /**
     * Set by create from the Number argument; it becomes the y component of the Offset that is
     * sent.
     */
    @JvmField var delta: Float = 0f

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val floatValue = (p1 as Number).toFloat()
        return (create(p2 as Continuation<Any?>?, floatValue) as ScaleFactorLambda).invokeSuspend(Unit)
    }

    /**
     * Any Number is accepted, and it is converted to Float both here and in invoke.
     */
    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        val lambda = ScaleFactorLambda(scaleHolder, completion)
        lambda.delta = (value as Number).toFloat()
        return lambda
    }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome = result
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            CoroutineSupport.throwOnFailure(outcome)
        } else {
            CoroutineSupport.throwOnFailure(outcome)
            val amount = delta
            val holder = scaleHolder
            val config = holder.node.config
            val action = config.entries[ActionKeys.applyOffset]
            val applyOffset = action as Function2<Any?, Any?, Any?>?
            if (applyOffset == null) {
                // A node without the offset action fails with IllegalStateException instead of
                // returning zero.
                throw IllegalStateException("Required value was null.")
            }
            val axisRange = holder.node.config.require(PropertyKeys.axisRange) as ScrollAxisRange
            // x = 0 in the high 32 bits, the delta in the low 32 bits
            val packed = (0.0f.toRawBits().toLong() shl 32) or (amount.toRawBits().toLong() and 0xffffffffL)
            // For example, delta 12.5 gives Offset(0, 12.5), since y sits in the low 32 bits.
            val offset = Offset(packed)
            label = 1
            outcome = applyOffset.invoke(offset, this)
            if (outcome === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        // The low 32 bits are the y of the returned Offset; Offset(0, 7.0) yields 7.0.
        return Float.fromBits(((outcome as Offset).packedValue and 0xffffffffL).toInt())
    }
}
