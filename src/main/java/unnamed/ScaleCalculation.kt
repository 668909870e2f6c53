/*
 * Computes, as a suspend lambda that never suspends, the largest factor by which a size can grow
 * or shrink and still fit its bounds; create copies the lambda for each new completion and
 * invokeSuspend returns the ratio at once.
 */
package unnamed

import kotlin.coroutines.Continuation

/** An item whose [payload] is to be scaled. */
class ItemHolderSource(@JvmField val payload: Payload)

/** A size ([width], [height]) and the bounds ([maxWidth], [maxHeight]) it must fit. */
class Payload(
    @JvmField val width: Float,
    @JvmField val height: Float,
    @JvmField val maxWidth: Float,
    @JvmField val maxHeight: Float,
)

/** Returns the largest scale at which [payload]'s size fits its bounds. */
class ScaleCalculation(
    @JvmField val payload: Payload,
    completion: Continuation<Any?>?,
    /** Which lambda this class serves; it has only this one. */
    @JvmField val kind: Int,
) : SuspendLambdaBase(2, completion) {
    @JvmField
    var label: Int = 0

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> =
        ScaleCalculation(payload, completion, kind)

    override fun invokeSuspend(param: Any?): Any? {
        CoroutineSupport.throwOnFailure(param)
        // The lambda has no suspension point, so state 0 is the only valid one.
        if (label != 0) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        // Takes the smaller ratio so both sides fit: 200×100 into 100×80 gives min(0.5, 0.8) =
        // 0.5; a zero width or height makes its ratio infinite, or NaN if its bound is zero too.
        return minOf(payload.maxWidth / payload.width, payload.maxHeight / payload.height)
    }
}
