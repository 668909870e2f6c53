/*
 * Implements a collect-latest transform. Each upstream value starts the transform in its own child
 * coroutine, and the next value first cancels that child and waits for it to end.
 * LatestValueCollector keeps the running job in a Ref that all its emits share.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Emits what [transform] emits for each value of [flow]; a new value cancels the transform of the previous one. */
class LatestTransformFlow(
    @JvmField val flow: Flow<Any?>,
    @JvmField val transform: suspend (FlowCollector<Any?>, Any?) -> Unit,
) : Flow<Any?> {
    /**
     * coroutineScope makes collect return only after every transform job launched in it has ended.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) =
        coroutineScope { ActionContinuation(this@LatestTransformFlow, collector).invoke(this) }
}

/** Runs the transform of each value in a child of [scope], after cancelling the one kept in [previous]. */
class LatestValueCollector(
    private val previous: Ref.ObjectRef<Any?>,
    private val scope: CoroutineScope,
    private val owner: LatestTransformFlow,
    private val action: FlowCollector<Any?>,
    /** Which collector this class serves; it has only this one. */
    @JvmField val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (previous.element as Job?)?.cancelAndJoin()
        // UNDISPATCHED starts the transform on the emitting thread before emit returns, up to its
        // first suspension.
        previous.element = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            ActionContinuation(owner, action, value).invoke(this)
        }
    }
}
