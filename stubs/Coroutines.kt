// Replacement for the coroutine-library internals that PushTaskCoroutine.kt inlines under short
// names: a small working version written from their callers, handing on to kotlinx-coroutines.
@file:Suppress("ClassName", "UNUSED_PARAMETER")

package unnamed

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

typealias jd = Continuation<Any?>
typealias hs = (Any?, Any?) -> Any?

/** Runs [block] for the continuation-passing caller [cont]: its value, or COROUTINE_SUSPENDED and [cont] resumed later. */
fun start(cont: jd, block: suspend () -> Any?): Any? = block.startCoroutineUninterceptedOrReturn(cont)

/** Calls the continuation-passing function [call] from suspending code. */
suspend fun suspendOn(call: (jd) -> Any?): Any? = suspendCoroutineUninterceptedOrReturn(call)

/** Runs a suspend lambda of the task's shape with [value]. */
suspend fun hs.call(value: Any? = null): Any? = suspendOn { invoke(value, it) }

abstract class dr0(arity: Int, @JvmField val completion: jd?) : jd {
    override val context: CoroutineContext get() = completion!!.context
    abstract fun create(value: Any?, completion: jd): jd
    abstract fun invokeSuspend(result: Any?): Any?
    override fun resumeWith(result: Result<Any?>) {
        val value = try {
            invokeSuspend(result.getOrElse { th0(it) })
        } catch (e: Throwable) {
            return completion!!.resumeWith(Result.failure(e))
        }
        if (value !== zd.COROUTINE_SUSPENDED) completion!!.resumeWith(Result.success(value))
    }
}

object cw0 { @JvmField val a = Unit }
object zd { @JvmField val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED }
class th0(@JvmField val a: Throwable)
object lf0 { fun Q(result: Any?) { if (result is th0) throw result.a } }
object q0 { fun g(message: String): Nothing = throw IllegalStateException(message) }
object p00 { fun g(message: String): Nothing = throw IllegalArgumentException(message) }
object p80
object mj { @JvmField val e = emptyList<Any?>() }
object sb { fun J(items: Iterable<*>) = if (items is Collection<*>) items.size else 10 }
data class bb0(@JvmField val e: Any?, @JvmField val f: Any?)
object kj { @JvmField val e = Dispatchers.IO }

object ux0 {
    fun s(cont: jd): jd = cont.context[ContinuationInterceptor]?.interceptContinuation(cont) ?: cont
    fun q(cont: jd) = v9(1, cont).apply { s() }
}

/** A continuation that is resumed once, and then resumes [d]. */
class v9(mode: Int, @JvmField val d: jd) {
    @Volatile @JvmField var state: Any? = p80
    private val decision = AtomicInteger() // 1: r() suspended first, 2: resumed first
    private var onCancel: (() -> Unit)? = null
    private var handle: DisposableHandle? = null

    fun s() {
        handle = d.context[Job]?.invokeOnCompletion(true, true) { if (it != null && complete(th0(it))) onCancel?.invoke() }
    }
    fun u(handler: z6) { onCancel = handler::b }
    fun b(segment: ma, slot: Int) { onCancel = { if (segment.a.compareAndSet(slot, this, w8.o)) segment.b() } }
    fun z(value: Any?, onCancellation: Any?) { complete(value) }
    fun resumeWith(value: Any?) { complete(value) }
    fun y() { handle?.dispose() }
    fun r(): Any? {
        if (decision.compareAndSet(0, 1)) return zd.COROUTINE_SUSPENDED
        lf0.Q(state)
        return state
    }
    private fun complete(value: Any?): Boolean {
        if (!k.compareAndSet(this, p80, value)) return false
        y()
        if (!decision.compareAndSet(0, 2)) d.resumeWith(if (value is th0) Result.failure(value.a) else Result.success(value))
        return true
    }
    companion object { @JvmField val k = AtomicReferenceFieldUpdater.newUpdater(v9::class.java, Any::class.java, "state") }
}

object w8 {
    const val b = 32
    @JvmField val m = Any() // the waiter was stored in the cell
    @JvmField val n = Any() // the cell is empty and no waiter was given
    @JvmField val o = Any() // the cell is broken: its sender and receiver take new cells
    @JvmField val d = Any() // the cell's element was taken
}

/** A segment of [w8.b] channel cells. */
class ma(@JvmField val c: Long, private val channel: u8) {
    @JvmField val a = AtomicReferenceArray<Any?>(w8.b)
    @JvmField val next = AtomicReference<ma?>()
    private val used = AtomicInteger()
    fun b() {
        if (used.incrementAndGet() == w8.b) u8.k.compareAndSet(channel, this, channel.l(c + 1, this))
    }
}

/** Unlimited channel: the n-th send and the n-th receive meet in cell n. */
class u8 : cd {
    @Volatile @JvmField var sent = 0L
    @Volatile @JvmField var received = 0L
    @Volatile @JvmField var head = ma(0, this)

    fun p() = f.get(this) and COUNT
    fun r(sendersAndClosed: Long, forReceive: Boolean) =
        sendersAndClosed and CLOSED != 0L && g.get(this) >= (sendersAndClosed and COUNT)
    fun n(): Throwable = ClosedReceiveChannelException("Channel was closed")
    fun iterator() = t8(this)

    fun l(id: Long, from: ma): ma? {
        if (id < from.c) return null
        var segment = from
        while (segment.c < id) {
            segment = segment.next.get() ?: ma(segment.c + 1, this).let { segment.next.compareAndSet(null, it); segment.next.get()!! }
        }
        return segment
    }

    fun A(segment: ma, slot: Int, index: Long, waiter: Any?): Any? {
        while (true) {
            val value = segment.a.get(slot)
            if (value == null) {
                if (index < p()) {
                    if (segment.a.compareAndSet(slot, null, w8.o)) return w8.o
                } else if (waiter == null) {
                    return w8.n
                } else if (segment.a.compareAndSet(slot, null, waiter)) {
                    // A waiter stored after the close would never be woken: take it back.
                    return if (r(sent, true) && segment.a.compareAndSet(slot, waiter, w8.o)) w8.o else w8.m
                }
            } else if (value === w8.o) {
                return w8.o
            } else if (segment.a.compareAndSet(slot, value, w8.d)) {
                return value
            }
        }
    }

    fun offer(element: Any) {
        while (true) {
            val count = sent
            check(count and CLOSED == 0L) { "Channel was closed" }
            if (!f.compareAndSet(this, count, count + 1)) continue
            val segment = l(count / w8.b, head) ?: continue
            val slot = (count % w8.b).toInt()
            while (true) {
                val value = segment.a.get(slot)
                if (value == null) {
                    if (segment.a.compareAndSet(slot, null, element)) return
                } else if (value is v9) {
                    if (segment.a.compareAndSet(slot, value, w8.d)) {
                        segment.b()
                        return value.z(element, null)
                    }
                } else {
                    break
                }
            }
        }
    }

    override fun send(value: Any?, cont: jd): Any? {
        offer(value!!)
        return cw0.a
    }

    fun close() {
        do { val count = sent } while (!f.compareAndSet(this, count, count or CLOSED))
        var segment: ma? = head
        while (segment != null) {
            for (slot in 0 until w8.b) {
                val value = segment.a.get(slot)
                if (value is v9 && segment.c * w8.b + slot >= p() && segment.a.compareAndSet(slot, value, w8.o)) value.resumeWith(th0(n()))
            }
            segment = segment.next.get()
        }
    }

    suspend fun receive(): Any? {
        while (true) {
            if (r(sent, true)) throw n()
            val index = g.getAndIncrement(this)
            val slot = (index % w8.b).toInt()
            val segment = l(index / w8.b, head) ?: continue
            var fromSender = false // the sender handed the element to the waiter and freed the cell
            var value = A(segment, slot, index, null)
            if (value === w8.n) value = suspendCoroutineUninterceptedOrReturn { cont ->
                val waiter = ux0.q(ux0.s(cont))
                val stored = A(segment, slot, index, waiter)
                if (stored === w8.m) {
                    fromSender = true
                    waiter.b(segment, slot)
                    waiter.r()
                } else {
                    waiter.y()
                    stored
                }
            }
            if (value !== w8.o) {
                if (!fromSender) segment.b()
                return value
            }
            if (index < p()) segment.b()
        }
    }

    companion object {
        const val CLOSED = 1L shl 62
        const val COUNT = CLOSED - 1
        @JvmField val f: AtomicLongFieldUpdater<u8> = AtomicLongFieldUpdater.newUpdater(u8::class.java, "sent")
        @JvmField val g: AtomicLongFieldUpdater<u8> = AtomicLongFieldUpdater.newUpdater(u8::class.java, "received")
        @JvmField val k = AtomicReferenceFieldUpdater.newUpdater(u8::class.java, ma::class.java, "head")
    }
}

class t8(private val channel: u8) {
    private var next: Any? = null
    fun a(cont: jd): Any? = start(cont) {
        try {
            next = channel.receive()
            true
        } catch (e: ClosedReceiveChannelException) {
            false
        }
    }
    fun c(): Any? = next
}

open class yd(@JvmField val scope: CoroutineScope) { fun e(): CoroutineContext = scope.coroutineContext }
fun interface jn0 { fun invoke(value: Any?, cont: jd): Any? }
interface `in` { fun collect(collector: on0, cont: jd): Any? }
interface on0 { fun emit(value: Any?, cont: jd): Any? }
interface cd { fun send(value: Any?, cont: jd): Any? }
class o9(private val channel: cd, id: Int) : on0 { override fun emit(value: Any?, cont: jd) = channel.send(value, cont) }
class cf0(scope: CoroutineScope, channel: cd) : yd(scope), cd by channel

abstract class n9 : `in` {
    abstract fun b(scope: cf0, cont: jd): Any?
    override fun collect(collector: on0, cont: jd) = start(cont) {
        coroutineScope {
            val channel = u8()
            launch {
                try {
                    PushTaskCoroutine(this@n9, null, 2).call(cf0(this, channel))
                } finally {
                    channel.close()
                }
            }
            val items = channel.iterator()
            while (suspendOn(items::a) as Boolean) suspendOn { collector.emit(items.c(), it) }
        }
    }
}

object nv0 { fun h(block: hs, cont: jd) = start(cont) { coroutineScope { block.call(this) } } }

object gx {
    fun Q(context: CoroutineContext, block: hs, cont: jd) = start(cont) { withContext(context) { block.call(this) } }
    fun b(scope: yd?, block: hs) = ry(scope!!.scope.async(start = CoroutineStart.LAZY) { block.call(this) })
}

open class lg(@JvmField val d: Deferred<Any?>)

class ry(d: Deferred<Any?>) : lg(d) {
    @Volatile @JvmField var started = 0
    fun R(state: Int) = if (state != 0) 0 else if (e.compareAndSet(this, 0, 1) && d.start()) 1 else -1
    companion object { @JvmField val e: AtomicIntegerFieldUpdater<ry> = AtomicIntegerFieldUpdater.newUpdater(ry::class.java, "started") }
}

object n8 {
    fun C(deferred: lg?, onCancelling: Boolean, node: y6) = deferred!!.d.invokeOnCompletion(onCancelling, true, node)
    fun m(context: CoroutineContext) = context.ensureActive()
    fun c(items: List<*>, collector: on0, cont: jd) = start(cont) {
        for (item in items) suspendOn { collector.emit(item, it) }
        cw0.a
    }
}

class a7(@JvmField val a: Array<lg?>) { @JvmField val left = AtomicInteger(a.size) }

class y6(private val all: a7, private val cont: v9) : (Throwable?) -> Unit {
    @JvmField var j: DisposableHandle? = null
    @Volatile @JvmField var disposer: z6? = null
    override fun invoke(cause: Throwable?) {
        if (cause != null) {
            cont.resumeWith(th0(cause))
            l.get(this)?.b()
        } else if (all.left.decrementAndGet() == 0) {
            cont.resumeWith(all.a.map { it!!.d.getCompleted() })
        }
    }
    companion object { @JvmField val l = AtomicReferenceFieldUpdater.newUpdater(y6::class.java, z6::class.java, "disposer") }
}

class z6(private val nodes: Array<y6?>) { fun b() { for (node in nodes) node?.j?.dispose() } }
