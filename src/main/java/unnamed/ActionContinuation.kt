/*
 * Runs one of two suspending jobs for a LatestTransformFlow owner: variant 0 applies the owner's
 * transform to the collector and the stored value, and variant 1 collects the owner's flow through
 * a LatestValueCollector.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class ActionContinuation private constructor(
    private val owner: LatestTransformFlow,
    private val action: FlowCollector<Any?>,
    private var value: Any?,
    private val variant: Int,
) {
    constructor(owner: LatestTransformFlow, action: FlowCollector<Any?>, value: Any?) : this(owner, action, value, 0)

    constructor(owner: LatestTransformFlow, action: FlowCollector<Any?>) : this(owner, action, null, 1)

    suspend fun invoke(scope: CoroutineScope) {
        when (variant) {
            0 -> owner.transform.invoke(action, value)
            else -> {
                // The collector gets a fresh, empty holder, so each run of variant 1 starts with
                // nothing stored in it.
                val previous = Ref.ObjectRef<Any?>()
                owner.flow.collect(LatestValueCollector(previous, scope, owner, action, 0))
            }
        }
    }
}
