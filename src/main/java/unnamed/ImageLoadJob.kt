/*
 * Runs one of five suspend bodies picked by kind: forwarding channel items to launched handlers,
 * loading an image from a Uri into an editor, rendering the editor's settings into a result
 * bitmap, running an action as the exclusive mutator, or running a recompose loop and then
 * detaching a lifecycle observer. invoke calls create, which builds a fresh instance of the same
 * kind from the captured fields plus the receiver scope, then starts it with invokeSuspend(Unit).
 * Before each suspension the live locals go into the saved slots and label is set, so a resumed
 * call reads them back and continues after that point. The load and render bodies share the
 * editor's mutex, busy flag and bitmap states.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.flow.StateFlow

/**
 * Several suspend blocks compiled into one state machine. [kind] selects the block,
 * [label] is the resume point and the saved fields keep its locals across suspensions.
 */
class ImageLoadJob : SuspendLambdaBase, Function2<Any?, Any?, Any?> {
    /**
     * Resume point: 0 on the first call, then the number of the suspension the body is waiting on;
     * any value the current kind does not expect throws IllegalStateException.
     */
    @JvmField var label: Int = 0
    /**
     * Reused per kind: the receiver scope for kinds 0 and 4 (then the sync job in kind 4), the
     * mutex in kind 1, the snapshot in kind 2, and the action and then the lock in kind 3.
     */
    @JvmField var savedSecond: Any? = null
    /**
     * Set once by the constructor used: 0 channel, 1 load, 2 render, 3 mutate, 4 recompose; create
     * and invokeSuspend send any value other than 0 to 3 to the kind 4 branch.
     */
    @JvmField val kind: Int
    /**
     * Capture that no body reassigns: the second StateFlow, the Uri, the editor, the action or the
     * View, depending on kind.
     */
    @JvmField val capturedTarget: Any?
    @JvmField var savedThird: Any? = null
    @JvmField var savedFourth: Any? = null
    @JvmField var savedFifth: Any? = null
    /**
     * Holds viewRef for kind 4, the channel iterator for kind 0, the loaded or working bitmap for
     * kinds 1 and 2, and the mutex for kind 3.
     */
    @JvmField var savedFirst: Any? = null

    /**
     * Kind 4 setup: viewRef is read once at the start for an optional MotionScale, the loop drives
     * the recompose run, and owner and observer are used only for the final observer removal.
     */
    constructor(
        viewRef: Ref.ObjectRef<Any?>,
        recomposeLoop: RecomposeLoop,
        lifecycleOwner: LifecycleOwner,
        observer: LifecycleObserver,
        view: View,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        kind = 4
        savedFirst = viewRef
        savedThird = recomposeLoop
        savedFourth = lifecycleOwner
        savedFifth = observer
        capturedTarget = view
    }

    /**
     * p1 is the receiver scope and p2 the continuation; the body runs on a new instance, so this
     * instance's fields are not changed by invokeSuspend.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope?
        val completion = p2 as Continuation<Any?>?
        return (create(completion, scope) as ImageLoadJob).invokeSuspend(Unit)
    }

    /**
     * value is the receiver scope: kinds 0 and 4 put it in savedSecond and kind 3 in savedFourth,
     * where their bodies read it at label 0, while kinds 1 and 2 ignore it.
     */
    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        val target = capturedTarget
        return when (kind) {
            0 -> {
                val job = ImageLoadJob(
                    savedThird as UpdateChannel,
                    savedFourth as ItemHandler,
                    savedFifth as StateFlow<*>,
                    target as StateFlow<*>,
                    completion
                )
                job.savedSecond = value
                job
            }
            1 -> ImageLoadJob(completion, savedFourth as RenderOptions, savedFifth as Context, target as Uri)
            2 -> ImageLoadJob(target as RenderOptions, completion)
            3 -> {
                val job = ImageLoadJob(savedFifth as MutatorLock, target as SuspendAction, completion)
                job.savedFourth = value
                job
            }
            else -> {
                val job = ImageLoadJob(
                    savedFirst as Ref.ObjectRef<Any?>,
                    savedThird as RecomposeLoop,
                    savedFourth as LifecycleOwner,
                    savedFifth as LifecycleObserver,
                    target as View,
                    completion
                )
                job.savedSecond = value
                job
            }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val target = capturedTarget
        val suspended: Any = COROUTINE_SUSPENDED
        when (kind) {
            // Reads the channel until it closes and launches one ForwardItemLambda per step in the
            // receiver scope; label 1 is the only suspension, inside hasNext.
            0 -> {
                val channel = savedThird as UpdateChannel
                val iterator: ChannelIterator<Any?>
                val scope: CoroutineScope
                var hasNext: Any?
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    iterator = savedFirst as ChannelIterator<Any?>
                    scope = savedSecond as CoroutineScope
                    CoroutineSupport.throwOnFailure(result)
                    hasNext = result
                } else {
                    CoroutineSupport.throwOnFailure(result)
                    scope = savedSecond as CoroutineScope
                    iterator = channel.iterator()
                    // Saved before hasNext because it may suspend and later resume into the branch
                    // above.
                    savedSecond = scope
                    savedFirst = iterator
                    label = 1
                    hasNext = iterator.hasNext(this)
                    if (hasNext === suspended) {
                        return suspended
                    }
                }
                do {
                    // false means the channel is closed, which ends the body.
                    if (!(hasNext as Boolean)) {
                        return Unit
                    }
                    val received = iterator.next()
                    var latest = channel.poll()
                    // A ChannelFailure from poll is treated as no waiting value, so the received
                    // item is used; if A was received while B was queued, only B is forwarded.
                    if (latest is ChannelFailure) {
                        latest = null
                    }
                    // A value still waiting in the channel replaces the one just received
                    val item = latest ?: received
                    // Each item runs in its own child coroutine, so a slow handler does not delay
                    // the next hasNext; the handler and both StateFlows are passed unchanged.
                    CoroutineBuilders.launch(
                        scope,
                        null,
                        ForwardItemLambda(item, savedFourth as ItemHandler, savedFifth as StateFlow<*>, target as StateFlow<*>, null, 0),
                        3
                    )
                    // State is saved again before every hasNext; an answer returned without
                    // suspending keeps the loop running in this call.
                    savedSecond = scope
                    savedFirst = iterator
                    label = 1
                    hasNext = iterator.hasNext(this)
                } while (hasNext !== suspended)
                // The loop leaves only through an empty channel (Unit) or a suspended hasNext.
                return suspended
            }
            // Decodes the Uri off the main thread, then swaps the editor's bitmaps and resets its
            // edits under the editor mutex; labels are 0 at start, 1 after decoding and 2 after
            // acquiring the mutex.
            1 -> {
                val editor = savedFourth as RenderOptions
                val busy = editor.busyState
                val owner: RenderOptions
                val mutex: SuspendMutex
                val loaded: Bitmap?
                if (label == 2) {
                    owner = savedThird as RenderOptions
                    mutex = savedSecond as SuspendMutex
                    loaded = savedFirst as Bitmap
                    CoroutineSupport.throwOnFailure(result)
                } else {
                    val decoded: Any?
                    if (label == 0) {
                        CoroutineSupport.throwOnFailure(result)
                        // Show spinner immediately
                        busy.value = true
                        val context = savedFifth as Context
                        val uri = target as Uri
                        val task = LoadRequestTask(null, editor, context, uri)
                        label = 1
                        // The task runs on Dispatchers.Default; its Bitmap or null comes back
                        // either here or, after suspension, as result at label 1.
                        decoded = CoroutineBuilders.withContext(Dispatchers.Default, task, this)
                        if (decoded === suspended) {
                            return suspended
                        }
                    } else if (label == 1) {
                        CoroutineSupport.throwOnFailure(result)
                        decoded = result
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    loaded = decoded as Bitmap?
                    if (loaded == null) {
                        busy.value = false
                        return Unit
                    }
                    mutex = editor.mutex
                    // Saved before lock so that label 2 can rebuild the locals if lock suspends.
                    savedFirst = loaded
                    savedSecond = mutex
                    savedThird = editor
                    label = 2
                    if (mutex.lock(this) === suspended) {
                        return suspended
                    }
                    owner = editor
                }
                try {
                    // Under the mutex the old source and result are recycled and the new source
                    // installed, with the result cleared and rotation, crop, edge enhancement and
                    // error reset to their defaults.
                    owner.sourceBitmap()?.recycle()
                    owner.resultBitmap()?.recycle()
                    owner.sourceBitmapState.value = loaded
                    owner.resultBitmapState.value = null
                    owner.setRotation(0)
                    owner.setCrop(RectEdges())
                    owner.setEdgeEnhanced(false)
                    owner.errorState.value = null
                } finally {
                    // finally releases the mutex even if a recycle or state write throws;
                    // onImageReplaced and setMode then run outside the lock.
                    mutex.unlock(null)
                }
                editor.onImageReplaced()
                editor.setMode(DefaultEditMode)
                return Unit
            }
            // Takes a snapshot of the settings under the mutex, transforms a copy on
            // Dispatchers.Default, then publishes under the mutex again unless a newer render
            // started; labels are 1 after the first lock, 2 after the transform and 3 after the
            // second lock.
            2 -> {
                var editor = target as RenderOptions
                val busy = editor.busyState
                var mutex = editor.mutex
                val snapshot: EditSnapshot
                val working: Bitmap
                val processed: Bitmap
                if (label == 3) {
                    editor = savedFifth as RenderOptions
                    mutex = savedFourth as SuspendMutex
                    processed = savedThird as Bitmap
                    working = savedFirst as Bitmap
                    snapshot = savedSecond as EditSnapshot
                    CoroutineSupport.throwOnFailure(result)
                } else {
                    val transformed: Any?
                    if (label == 2) {
                        working = savedFirst as Bitmap
                        snapshot = savedSecond as EditSnapshot
                        CoroutineSupport.throwOnFailure(result)
                        transformed = result
                    } else {
                        val owner: RenderOptions
                        val heldMutex: SuspendMutex
                        if (label == 1) {
                            owner = savedFirst as RenderOptions
                            heldMutex = savedSecond as SuspendMutex
                            CoroutineSupport.throwOnFailure(result)
                        } else if (label == 0) {
                            CoroutineSupport.throwOnFailure(result)
                            savedSecond = mutex
                            savedFirst = editor
                            label = 1
                            if (mutex.lock(this) === suspended) {
                                return suspended
                            }
                            owner = editor
                            heldMutex = mutex
                        } else {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        // Take a snapshot of the current edit state under the lock
                        val taken: EditSnapshot? = try {
                            val current = owner.sourceBitmap()
                            if (current == null) {
                                null
                            } else {
                                // Each snapshot bumps generation; if this render takes 5 and
                                // another takes 6 before this one publishes, the publish step sees
                                // 6 != 5 and discards this result.
                                owner.generation++
                                EditSnapshot(
                                    current,
                                    owner.brightness.value,
                                    owner.contrast.value,
                                    owner.saturation.value,
                                    owner.exposure.value,
                                    owner.rotation(),
                                    owner.cropState.value,
                                    owner.generation
                                )
                            }
                        } finally {
                            heldMutex.unlock(null)
                        }
                        // No source bitmap means nothing to render, so the body ends without
                        // touching busy.
                        if (taken == null) {
                            return Unit
                        }
                        snapshot = taken
                        // busy is set only once a snapshot exists, and is cleared either on
                        // discard or after publishing.
                        busy.value = true
                        // Deep copy bitmap before transforming it off the main thread
                        working = snapshot.bitmap.copy(Bitmap.Config.ARGB_8888, true)
                        val task = LoadRequestTask(editor, working, snapshot, null)
                        savedSecond = snapshot
                        savedFirst = working
                        label = 2
                        transformed = CoroutineBuilders.withContext(Dispatchers.Default, task, this)
                        if (transformed === suspended) {
                            return suspended
                        }
                    }
                    // Every local is saved before the second lock because label 3 resumes with
                    // none of them in scope.
                    processed = transformed as Bitmap
                    savedSecond = snapshot
                    savedFirst = working
                    savedThird = processed
                    savedFourth = mutex
                    savedFifth = editor
                    label = 3
                    if (mutex.lock(this) === suspended) {
                        return suspended
                    }
                }
                try {
                    // A newer edit started meanwhile; drop this result
                    if (editor.generation != snapshot.generation) {
                        // Returning here still runs the finally unlock; busy is cleared directly
                        // since the clear after the block is skipped.
                        processed.recycle()
                        working.recycle()
                        editor.busyState.value = false
                        return Unit
                    }
                    // The transform may hand back the copy itself; the copy is recycled only when
                    // a different bitmap came back, otherwise it becomes the result.
                    if (processed !== working) {
                        working.recycle()
                    }
                    // The previous result is recycled before the new one is published into the
                    // state.
                    editor.resultBitmap()?.recycle()
                    editor.resultBitmapState.value = processed
                } finally {
                    mutex.unlock(null)
                }
                busy.value = false
                return Unit
            }
            // Runs the action as the only mutator: installs a MutatorEntry for the caller's Job in
            // lock.current, cancels any previous holder, runs the action while holding lock.mutex,
            // then clears the slot; labels are 1 after locking and 2 after the action.
            3 -> {
                var lock = savedFifth as MutatorLock
                lateinit var mutex: SuspendMutex
                lateinit var entry: MutatorEntry
                var blockResult: Any? = null
                var failure: Throwable? = null
                if (label == 2) {
                    lock = savedSecond as MutatorLock
                    mutex = savedFirst as SuspendMutex
                    entry = savedFourth as MutatorEntry
                    try {
                        CoroutineSupport.throwOnFailure(result)
                        blockResult = result
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    lateinit var action: SuspendAction
                    if (label == 0) {
                        CoroutineSupport.throwOnFailure(result)
                        // The entry wraps the receiver scope's Job, so a later claimant can cancel
                        // this coroutine through its job.
                        val element = (savedFourth as CoroutineScope).coroutineContext[Job]
                        entry = MutatorEntry(element as Job)
                        val current = lock.current
                        // Claim the mutator slot atomically, interrupting the previous holder
                        claim@ while (true) {
                            val previous = current.get()
                            if (previous != null) {
                                val priority = MutationPriority.Default
                                if (priority.compareTo(priority) < 0) {
                                    throw CancellationException("Current mutation had a higher priority")
                                }
                            }
                            // The swap expects the value just read; while current still shows that
                            // value the swap is retried, and once it changes the outer loop reads
                            // it again.
                            do {
                                if (current.compareAndSet(previous, entry)) {
                                    if (previous != null) {
                                        // The previous holder is cancelled only after the swap, so
                                        // the slot moves straight from it to this entry with no
                                        // empty moment between them.
                                        previous.job.cancel(TaggedCancellationException("Mutation interrupted", 2))
                                    }
                                    mutex = lock.mutex
                                    action = target as SuspendAction
                                    savedFourth = entry
                                    savedFirst = mutex
                                    savedSecond = action
                                    savedThird = lock
                                    label = 1
                                    if (mutex.lock(this) === suspended) {
                                        return suspended
                                    }
                                    break@claim
                                }
                            } while (current.get() === previous)
                        }
                    } else if (label == 1) {
                        // At label 1 the mutex was acquired after a suspension, so the lock,
                        // action, mutex and entry are restored from their slots.
                        lock = savedThird as MutatorLock
                        action = savedSecond as SuspendAction
                        mutex = savedFirst as SuspendMutex
                        entry = savedFourth as MutatorEntry
                        CoroutineSupport.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        savedFourth = entry
                        savedFirst = mutex
                        savedSecond = lock
                        // Once the action starts only the lock, mutex and entry are needed, so the
                        // lock replaces the action in savedSecond and savedThird is cleared.
                        savedThird = null
                        label = 2
                        // An exception from a run that completes without suspending is kept in
                        // failure rather than thrown, so the cleanup below runs for both outcomes.
                        blockResult = action.run(this)
                    } catch (e: Throwable) {
                        failure = e
                    }
                    if (failure == null && blockResult === suspended) {
                        return suspended
                    }
                }
                // On failure the slot is cleared only while it still holds this entry, and the
                // mutex is unlocked before the same error is rethrown.
                val error = failure
                if (error != null) {
                    try {
                        // Release the slot only if this entry still holds it
                        val current = lock.current
                        while (!current.compareAndSet(entry, null) && current.get() === entry) {
                        }
                        throw error
                    } catch (e: Throwable) {
                        mutex.unlock(null)
                        throw e
                    }
                }
                // Success path uses the same conditional clear, so a newer claimant that already
                // replaced this entry keeps the slot; the action's result is returned after
                // unlocking.
                try {
                    val current = lock.current
                    do {
                        if (current.compareAndSet(entry, null)) {
                            break
                        }
                        val seen = current.get()
                    } while (seen === entry)
                } catch (e: Throwable) {
                    mutex.unlock(null)
                    throw e
                }
                mutex.unlock(null)
                return blockResult
            }
            else -> {
                // Starts an optional scale-sync coroutine, runs the recompose loop in its effect
                // context with a frame clock, and on any exit cancels the sync job and removes the
                // lifecycle observer.
                val observer = savedFifth as LifecycleObserver
                val owner = savedFourth as LifecycleOwner
                var syncJob: Job? = null
                var failure: Throwable? = null
                if (label == 0) {
                    CoroutineSupport.throwOnFailure(result)
                    val scope = savedSecond as CoroutineScope
                    try {
                        // viewRef may hold null, and then no sync job is started.
                        val motionScale = (savedFirst as Ref.ObjectRef<Any?>).element as MotionScale?
                        if (motionScale != null) {
                            // Kick off scale-sync coroutine concurrently
                            val scaleFlow = AnimationScale.scaleFlowFor((target as View).context.applicationContext)
                            // The flow's current value is copied in before launching, so the scale
                            // is set even before the sync coroutine first runs.
                            motionScale.scaleState.value = scaleFlow.value
                            syncJob = CoroutineBuilders.launch(scope, null, ScaleSyncLambda(scaleFlow, motionScale, null, 18), 3)
                        } else {
                            syncJob = null
                        }
                    } catch (e: Throwable) {
                        failure = e
                        syncJob = null
                    }
                    if (failure == null) {
                        var outcome: Any? = null
                        try {
                            val recomposeLoop = savedThird as RecomposeLoop
                            // The sync job replaces the scope in savedSecond so that label 1 can
                            // still cancel it after resuming.
                            savedSecond = syncJob
                            label = 1
                            val body = RecomposeBody(recomposeLoop, null)
                            val clock = CoroutineSupport.frameClock(context)
                            outcome = CoroutineBuilders.withContext(
                                recomposeLoop.effectContext,
                                RecomposeRunner(recomposeLoop, body, clock, null),
                                this
                            )
                        } catch (e: Throwable) {
                            failure = e
                        }
                        if (failure == null && outcome === suspended) {
                            return suspended
                        }
                    }
                } else if (label == 1) {
                    // A failed recompose run arrives as a failure result and is kept in failure so
                    // that cleanup runs before it is rethrown.
                    syncJob = savedSecond as Job?
                    try {
                        CoroutineSupport.throwOnFailure(result)
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Cleanup is the same on both paths: cancel the sync job if one exists and remove
                // the observer, then rethrow any failure or return Unit.
                val error = failure
                if (error != null) {
                    syncJob?.cancel(null)
                    owner.lifecycle.removeObserver(observer)
                    throw error
                }
                syncJob?.cancel(null)
                owner.lifecycle.removeObserver(observer)
                return Unit
            }
        }
    }

    /**
     * Kind 1 keeps the editor and context in savedFourth and savedFifth, which its body never
     * overwrites, because it uses only savedFirst to savedThird.
     */
    constructor(completion: Continuation<Any?>?, editor: RenderOptions, context: Context, uri: Uri) : super(2, completion) {
        kind = 1
        savedFourth = editor
        savedFifth = context
        capturedTarget = uri
    }

    /**
     * Kind 2 needs only the editor; every saved slot starts empty and is filled by the body.
     */
    constructor(editor: RenderOptions, completion: Continuation<Any?>?) : super(2, completion) {
        kind = 2
        capturedTarget = editor
    }

    /**
     * Kind 3 keeps the lock in savedFifth; create later adds the receiver scope in savedFourth.
     */
    constructor(lock: MutatorLock, action: SuspendAction, completion: Continuation<Any?>?) : super(2, completion) {
        kind = 3
        savedFifth = lock
        capturedTarget = action
    }

    /**
     * Kind 0 reads the channel from savedThird on every resume, while savedFirst and savedSecond
     * carry the iterator and scope.
     */
    constructor(
        channel: UpdateChannel,
        handler: ItemHandler,
        firstState: StateFlow<*>,
        secondState: StateFlow<*>,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        kind = 0
        savedThird = channel
        savedFourth = handler
        savedFifth = firstState
        capturedTarget = secondState
    }
}
