// Replacement for the coroutine-library internals that PushTaskCoroutine.kt inlines and that
// kotlinx-coroutines keeps internal: a small working version written from their callers, handing on to it.
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalForInheritanceCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs [block] for the continuation-passing caller [cont]: its value, or COROUTINE_SUSPENDED and [cont] resumed later. */
fun start(cont: Continuation<Any?>, block: suspend () -> Any?): Any? = block.startCoroutineUninterceptedOrReturn(cont)

/** Calls the continuation-passing function [call] from suspending code. */
suspend fun suspendOn(call: (Continuation<Any?>) -> Any?): Any? = suspendCoroutineUninterceptedOrReturn(call)

/** Runs a suspend lambda of the task's shape with [value]. */
suspend fun ((Any?, Any?) -> Any?).call(value: Any? = null): Any? = suspendOn { invoke(value, it) }

abstract class SuspendLambda(arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext get() = completion!!.context
    abstract fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?>
    abstract fun invokeSuspend(result: Any?): Any?
    override fun resumeWith(result: Result<Any?>) {
        val value = try {
            // Passes a failure as this file's Failure; Kotlin's own continuation base hands
            // invokeSuspend the Result's own failure value.
            invokeSuspend(result.getOrElse { Failure(it) })
        } catch (e: Throwable) {
            return completion!!.resumeWith(Result.failure(e))
        }
        // Resumes completion directly, so a chain of lambdas recurses; Kotlin's own continuation
        // base unrolls that chain in a loop.
        if (value !== COROUTINE_SUSPENDED) completion!!.resumeWith(Result.success(value))
    }
}

object NotCompleted
class Failure(@JvmField val exception: Throwable)
fun throwOnFailure(result: Any?) { if (result is Failure) throw result.exception }

fun getOrCreateCancellableContinuation(cont: Continuation<Any?>) = CancellableContinuationImpl(1, cont).apply { initCancellability() }

/** A continuation that is resumed once, and then resumes [delegate]. */
class CancellableContinuationImpl(mode: Int, @JvmField val delegate: Continuation<Any?>) {
    @Volatile @JvmField var state: Any? = NotCompleted
    private val decision = AtomicInteger() // 1: getResult() suspended first, 2: resumed first
    private var onCancel: (() -> Unit)? = null
    private var handle: DisposableHandle? = null

    fun initCancellability() {
        handle = delegate.context[Job]?.invokeOnCompletion(true, true) { if (it != null && complete(Failure(it))) onCancel?.invoke() }
    }
    /**
     * A later call replaces the earlier handler; kotlinx.coroutines throws IllegalStateException
     * when a second handler is registered.
     */
    fun invokeOnCancellation(handler: DisposeHandlersOnCancel) { onCancel = handler::disposeAll }
    fun invokeOnCancellation(segment: ChannelSegment, slot: Int) { onCancel = { if (segment.cells.compareAndSet(slot, this, ChannelCells.FAILED)) segment.onSlotCleaned() } }
    /**
     * onCancellation is ignored; in kotlinx.coroutines it is invoked when the continuation was
     * already cancelled.
     */
    fun resume(value: Any?, onCancellation: Any?) { complete(value) }
    fun resumeWith(value: Any?) { complete(value) }
    fun detachChild() { handle?.dispose() }
    fun getResult(): Any? {
        if (decision.compareAndSet(0, 1)) return COROUTINE_SUSPENDED
        throwOnFailure(state)
        return state
    }
    private fun complete(value: Any?): Boolean {
        if (!stateUpdater.compareAndSet(this, NotCompleted, value)) return false
        detachChild()
        if (!decision.compareAndSet(0, 2)) delegate.resumeWith(if (value is Failure) Result.failure(value.exception) else Result.success(value))
        return true
    }
    companion object { @JvmField val stateUpdater = AtomicReferenceFieldUpdater.newUpdater(CancellableContinuationImpl::class.java, Any::class.java, "state") }
}

object ChannelCells {
    const val SEGMENT_SIZE = 32
    @JvmField val SUSPEND = Any() // the waiter was stored in the cell
    @JvmField val SUSPEND_NO_WAITER = Any() // the cell is empty and no waiter was given
    @JvmField val FAILED = Any() // the cell is broken: its sender and receiver take new cells
    @JvmField val TAKEN = Any() // the cell's element was taken
}

/** A segment of [ChannelCells.SEGMENT_SIZE] channel cells. */
class ChannelSegment(@JvmField val id: Long, private val channel: BufferedChannel) {
    @JvmField val cells = AtomicReferenceArray<Any?>(ChannelCells.SEGMENT_SIZE)
    @JvmField val next = AtomicReference<ChannelSegment?>()
    private val used = AtomicInteger()
    fun onSlotCleaned() {
        if (used.incrementAndGet() == ChannelCells.SEGMENT_SIZE) BufferedChannel.receiveSegment.compareAndSet(channel, this, channel.findSegmentReceive(id + 1, this))
    }
}

/** Unlimited channel: the n-th send and the n-th receive meet in cell n. */
class BufferedChannel : SendChannel {
    @Volatile @JvmField var sent = 0L
    @Volatile @JvmField var received = 0L
    @Volatile @JvmField var head = ChannelSegment(0, this)

    fun sendersCounter() = sendersAndCloseStatus.get(this) and COUNT
    fun isClosed(sendersAndClosed: Long, forReceive: Boolean) =
        sendersAndClosed and CLOSED != 0L && receivers.get(this) >= (sendersAndClosed and COUNT)
    fun receiveException(): Throwable = ClosedReceiveChannelException("Channel was closed")
    fun iterator() = BufferedChannelIterator(this)

    fun findSegmentReceive(id: Long, from: ChannelSegment): ChannelSegment? {
        if (id < from.id) return null
        var segment = from
        while (segment.id < id) {
            segment = segment.next.get() ?: ChannelSegment(segment.id + 1, this).let { segment.next.compareAndSet(null, it); segment.next.get()!! }
        }
        return segment
    }

    fun updateCellReceive(segment: ChannelSegment, slot: Int, index: Long, waiter: Any?): Any? {
        while (true) {
            val value = segment.cells.get(slot)
            if (value == null) {
                if (index < sendersCounter()) {
                    if (segment.cells.compareAndSet(slot, null, ChannelCells.FAILED)) return ChannelCells.FAILED
                } else if (waiter == null) {
                    return ChannelCells.SUSPEND_NO_WAITER
                } else if (segment.cells.compareAndSet(slot, null, waiter)) {
                    // A waiter stored after the close would never be woken: take it back.
                    return if (isClosed(sent, true) && segment.cells.compareAndSet(slot, waiter, ChannelCells.FAILED)) ChannelCells.FAILED else ChannelCells.SUSPEND
                }
            } else if (value === ChannelCells.FAILED) {
                return ChannelCells.FAILED
            } else if (segment.cells.compareAndSet(slot, value, ChannelCells.TAKEN)) {
                return value
            }
        }
    }

    /**
     * The channel has no capacity limit, so this never waits; kotlinx.coroutines' BufferedChannel
     * takes a capacity and suspends senders when full.
     */
    fun offer(element: Any) {
        while (true) {
            val count = sent
            // A closed channel throws here, where the library's trySend returns a closed result
            // instead.
            check(count and CLOSED == 0L) { "Channel was closed" }
            if (!sendersAndCloseStatus.compareAndSet(this, count, count + 1)) continue
            val segment = findSegmentReceive(count / ChannelCells.SEGMENT_SIZE, head) ?: continue
            val slot = (count % ChannelCells.SEGMENT_SIZE).toInt()
            while (true) {
                val value = segment.cells.get(slot)
                if (value == null) {
                    if (segment.cells.compareAndSet(slot, null, element)) return
                } else if (value is CancellableContinuationImpl) {
                    if (segment.cells.compareAndSet(slot, value, ChannelCells.TAKEN)) {
                        segment.onSlotCleaned()
                        return value.resume(element, null)
                    }
                } else {
                    break
                }
            }
        }
    }

    override fun send(value: Any?, cont: Continuation<Any?>): Any? {
        offer(value!!)
        return Unit
    }

    /**
     * Takes no cause and returns nothing, unlike the library's close(cause), which returns whether
     * this call closed the channel.
     */
    fun close() {
        do { val count = sent } while (!sendersAndCloseStatus.compareAndSet(this, count, count or CLOSED))
        var segment: ChannelSegment? = head
        while (segment != null) {
            for (slot in 0 until ChannelCells.SEGMENT_SIZE) {
                val value = segment.cells.get(slot)
                if (value is CancellableContinuationImpl && segment.id * ChannelCells.SEGMENT_SIZE + slot >= sendersCounter() && segment.cells.compareAndSet(slot, value, ChannelCells.FAILED)) value.resumeWith(Failure(receiveException()))
            }
            segment = segment.next.get()
        }
    }

    suspend fun receive(): Any? {
        while (true) {
            if (isClosed(sent, true)) throw receiveException()
            val index = receivers.getAndIncrement(this)
            val slot = (index % ChannelCells.SEGMENT_SIZE).toInt()
            val segment = findSegmentReceive(index / ChannelCells.SEGMENT_SIZE, head) ?: continue
            var fromSender = false // the sender handed the element to the waiter and freed the cell
            var value = updateCellReceive(segment, slot, index, null)
            if (value === ChannelCells.SUSPEND_NO_WAITER) value = suspendCoroutineUninterceptedOrReturn { cont ->
                val waiter = getOrCreateCancellableContinuation(cont.intercepted())
                val stored = updateCellReceive(segment, slot, index, waiter)
                if (stored === ChannelCells.SUSPEND) {
                    fromSender = true
                    waiter.invokeOnCancellation(segment, slot)
                    waiter.getResult()
                } else {
                    waiter.detachChild()
                    stored
                }
            }
            if (value !== ChannelCells.FAILED) {
                if (!fromSender) segment.onSlotCleaned()
                return value
            }
            if (index < sendersCounter()) segment.onSlotCleaned()
        }
    }

    companion object {
        const val CLOSED = 1L shl 62
        const val COUNT = CLOSED - 1
        @JvmField val sendersAndCloseStatus: AtomicLongFieldUpdater<BufferedChannel> = AtomicLongFieldUpdater.newUpdater(BufferedChannel::class.java, "sent")
        @JvmField val receivers: AtomicLongFieldUpdater<BufferedChannel> = AtomicLongFieldUpdater.newUpdater(BufferedChannel::class.java, "received")
        @JvmField val receiveSegment = AtomicReferenceFieldUpdater.newUpdater(BufferedChannel::class.java, ChannelSegment::class.java, "head")
    }
}

class BufferedChannelIterator(private val channel: BufferedChannel) {
    private var next: Any? = null
    fun hasNext(cont: Continuation<Any?>): Any? = start(cont) {
        try {
            next = channel.receive()
            true
        } catch (e: ClosedReceiveChannelException) {
            false
        }
    }
    fun next(): Any? = next
}

interface Flow { fun collect(collector: FlowCollector, cont: Continuation<Any?>): Any? }
interface FlowCollector { fun emit(value: Any?, cont: Continuation<Any?>): Any? }
interface SendChannel { fun send(value: Any?, cont: Continuation<Any?>): Any? }
class SendingCollector(private val channel: SendChannel, id: Int) : FlowCollector { override fun emit(value: Any?, cont: Continuation<Any?>) = channel.send(value, cont) }
class ProducerScope(scope: CoroutineScope, channel: SendChannel) : CoroutineScope by scope, SendChannel by channel

abstract class ChannelFlow : Flow {
    abstract fun collectTo(scope: ProducerScope, cont: Continuation<Any?>): Any?
    override fun collect(collector: FlowCollector, cont: Continuation<Any?>) = start(cont) {
        coroutineScope {
            val channel = BufferedChannel()
            launch {
                try {
                    PushTaskCoroutine(this@ChannelFlow, null, 2).call(ProducerScope(this, channel))
                } finally {
                    channel.close()
                }
            }
            val items = channel.iterator()
            while (suspendOn(items::hasNext) as Boolean) suspendOn { collector.emit(items.next(), it) }
        }
    }
}

fun coroutineScope(block: (Any?, Any?) -> Any?, cont: Continuation<Any?>) = start(cont) { coroutineScope { block.call(this) } }

fun withContext(context: CoroutineContext, block: (Any?, Any?) -> Any?, cont: Continuation<Any?>) = start(cont) { withContext(context) { block.call(this) } }

fun async(scope: CoroutineScope?, block: (Any?, Any?) -> Any?) = LazyDeferred(scope!!.async(start = CoroutineStart.LAZY) { block.call(this) })

@OptIn(InternalForInheritanceCoroutinesApi::class)
class LazyDeferred(private val d: Deferred<Any?>) : Deferred<Any?> by d {
    @Volatile @JvmField var started = 0
    fun startInternal(state: Int) = if (state != 0) 0 else if (startedUpdater.compareAndSet(this, 0, 1) && d.start()) 1 else -1
    companion object { @JvmField val startedUpdater: AtomicIntegerFieldUpdater<LazyDeferred> = AtomicIntegerFieldUpdater.newUpdater(LazyDeferred::class.java, "started") }
}

fun emitAll(items: List<*>, collector: FlowCollector, cont: Continuation<Any?>) = start(cont) {
    for (item in items) suspendOn { collector.emit(item, it) }
}

class AwaitAll(@JvmField val deferreds: Array<Deferred<Any?>?>) { @JvmField val notCompletedCount = AtomicInteger(deferreds.size) }

class AwaitAllNode(private val all: AwaitAll, private val cont: CancellableContinuationImpl) : (Throwable?) -> Unit {
    @JvmField var handle: DisposableHandle? = null
    @Volatile @JvmField var disposer: DisposeHandlersOnCancel? = null
    override fun invoke(cause: Throwable?) {
        if (cause != null) {
            cont.resumeWith(Failure(cause))
            disposerUpdater.get(this)?.disposeAll()
        } else if (all.notCompletedCount.decrementAndGet() == 0) {
            cont.resumeWith(all.deferreds.map { it!!.getCompleted() })
        }
    }
    companion object { @JvmField val disposerUpdater = AtomicReferenceFieldUpdater.newUpdater(AwaitAllNode::class.java, DisposeHandlersOnCancel::class.java, "disposer") }
}

class DisposeHandlersOnCancel(private val nodes: Array<AwaitAllNode?>) { fun disposeAll() { for (node in nodes) node?.handle?.dispose() } }
