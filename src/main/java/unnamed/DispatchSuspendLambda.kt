/*
 * Holds seven different suspending bodies in one continuation class, chosen by kind, with target
 * carrying the object each body needs. runWith clones the lambda through create and then runs
 * invokeSuspend on the clone. create casts target to the type the chosen body expects, or for kind
 * 3 stores the receiving scope instead. Each body is a small state machine: label 0 does the work
 * and records the next label before any suspending call, and later labels only rethrow a failure
 * before finishing, except kind 4, which returns the delivered value.
 */
package unnamed

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Suspend lambda whose body is selected by [kind]; [target] holds the object the body works on.
 */
class DispatchSuspendLambda : SuspendLambdaBase, Function2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0

    /**
     * Selects the body: 0 collects a session flow, 1 delays then schedules a render, 2 awaits a
     * frame, 3 loops on the frame clock, 4 runs a scale calculation, 5 runs a pointer handler, and
     * any other value awaits a result stream.
     */
    @JvmField
    val kind: Int

    /**
     * For kind 3 this holds the receiving scope and is written again on each loop pass so that a
     * resume can find it; for the other kinds it is the object the body works on.
     */
    @JvmField
    var target: Any? = null

    constructor(target: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.target = target
    }

    /**
     * Always yields kind 3; target stays null until create assigns the receiver to the new
     * instance.
     */
    constructor(arity: Int, completion: Continuation<Any?>?) : super(arity, completion) {
        kind = 3
    }

    override fun runWith(receiver: Any?, completion: Any?): Any? {
        val scope = receiver as CoroutineScope?
        @Suppress("UNCHECKED_CAST")
        val continuation = completion as Continuation<Any?>?
        return (create(continuation, scope) as DispatchSuspendLambda).invokeSuspend(Unit)
    }

    /**
     * Any kind other than 0 to 5 is rebuilt as kind 6, which invokeSuspend handles in its final
     * branch.
     */
    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> {
        return when (kind) {
            0 -> DispatchSuspendLambda(target as LoaderSession?, completion, 0)
            1 -> DispatchSuspendLambda(target as ImageState?, completion, 1)
            2 -> DispatchSuspendLambda(target as ImageFrame?, completion, 2)
            3 -> {
                val lambda = DispatchSuspendLambda(2, completion)
                lambda.target = receiver
                lambda
            }
            4 -> DispatchSuspendLambda(target as ItemHolderSource?, completion, 4)
            5 -> DispatchSuspendLambda(target as PointerNode?, completion, 5)
            else -> DispatchSuspendLambda(target as ResultStream?, completion, 6)
        }
    }

    override fun invokeSuspend(param: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                when (label) {
                    0 -> {
                        CoroutineSupport.throwOnFailure(param)
                        val first = Ref.ObjectRef<Any?>()
                        val second = Ref.ObjectRef<Any?>()
                        val third = Ref.ObjectRef<Any?>()
                        val session = target as LoaderSession
                        val flow = session.state.flow
                        // The three empty references are passed to the Worker together with the
                        // session; the Worker then receives the values collected from the flow.
                        val worker = Worker(first, second, third, session, 1)
                        label = 1
                        StateStream.collect(flow, worker, this)
                        // the result of the collection is not inspected; the lambda always reports suspension
                        return suspended
                    }
                    1 -> {
                        CoroutineSupport.throwOnFailure(param)
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            1 -> {
                val image = target as ImageState
                when (label) {
                    0 -> {
                        CoroutineSupport.throwOnFailure(param)
                        // The delay is read from the image each time this body starts, so a
                        // changed frame delay applies on the next run.
                        val delayMillis = image.frameDelayMillis
                        label = 1
                        if (Delays.delay(delayMillis, this) === suspended) return suspended
                    }
                    1 -> CoroutineSupport.throwOnFailure(param)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // After the wait, a render is scheduled only if a pending bitmap is still present;
                // if it has been cleared, the body simply finishes.
                if (image.pendingBitmap() != null) {
                    image.scheduleRender()
                }
                return Unit
            }
            2 -> {
                when (label) {
                    0 -> {
                        CoroutineSupport.throwOnFailure(param)
                        val frame = target as ImageFrame
                        label = 1
                        if (ScopeFunctions.awaitFrame(frame, null, this) === suspended) return suspended
                    }
                    1 -> CoroutineSupport.throwOnFailure(param)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            3 -> {
                val scope: CoroutineScope
                when (label) {
                    0 -> {
                        CoroutineSupport.throwOnFailure(param)
                        scope = target as CoroutineScope
                    }
                    1 -> {
                        // On resume the scope is reloaded from target, where the loop stored it
                        // before suspending.
                        scope = target as CoroutineScope
                        CoroutineSupport.throwOnFailure(param)
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // waits for frames for as long as the scope stays active
                while (scope.coroutineContext.isActive) {
                    val request = Request(12)
                    target = scope
                    label = 1
                    // If withFrame completes without suspending, the loop checks isActive again
                    // and asks for another frame at once; once the scope is no longer active, the
                    // loop ends with Unit.
                    if (CoroutineSupport.frameClock(context).withFrame(request, this) === suspended) return suspended
                }
                return Unit
            }
            4 -> {
                when (label) {
                    0 -> {
                        CoroutineSupport.throwOnFailure(param)
                        val payload = (target as ItemHolderSource).payload
                        label = 1
                        // Whatever runScoped returns is passed straight back, either the
                        // suspension marker or the finished value, so the calculation's result
                        // becomes this lambda's result.
                        return ScopeFunctions.runScoped(ScaleCalculation(payload, null, 8), this)
                    }
                    1 -> {
                        CoroutineSupport.throwOnFailure(param)
                        // After a suspension, the value delivered on resume is the calculation's
                        // result and is returned unchanged.
                        return param
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            5 -> {
                val node = target as PointerNode
                when (label) {
                    0 -> {
                        CoroutineSupport.throwOnFailure(param)
                        val handler: PointerInputEventHandler = node.pointerInputEventHandler
                        // Label 2 is recorded here, but labels 1 and 2 share one branch, so either
                        // leads to completion.
                        label = 2
                        // the handler is a suspending extension, so it is started with this lambda as completion
                        val invocation: suspend PointerNode.() -> Unit = {
                            val scope = this
                            with(handler) { scope.invoke() }
                        }
                        // Starting without interception runs the handler on the current thread up
                        // to its first suspension; when it finishes, it resumes this lambda
                        // through the completion.
                        if (invocation.startCoroutineUninterceptedOrReturn(node, this) === suspended) return suspended
                    }
                    1, 2 -> CoroutineSupport.throwOnFailure(param)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            else -> {
                when (label) {
                    0 -> {
                        CoroutineSupport.throwOnFailure(param)
                        val stream = target as ResultStream
                        label = 1
                        // The value produced by await is discarded; this body completes with Unit
                        // once the stream has delivered.
                        if (stream.await(this) === suspended) return suspended
                    }
                    1 -> CoroutineSupport.throwOnFailure(param)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
        }
    }
}
