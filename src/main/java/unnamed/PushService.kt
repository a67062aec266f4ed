@file:Suppress("ClassName", "UNUSED_PARAMETER")

package unnamed

import kotlin.coroutines.Continuation
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.vk.push.common.AndroidLogger
import com.vk.push.common.Logger
import com.vk.push.common.analytics.BaseAnalyticsEvent
import com.vk.push.core.analytics.BaseAnalyticsSender
import com.vk.push.core.base.DelayedAction
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Push service base: from its creation it hands each event of [c41.d] on (task 5). */
abstract class li0 : Service() {
    private val scope = MainScope()
    private val logger: Logger = AndroidLogger("PushService")
    @JvmField val e = lazy { au0(this) }
    @JvmField val f = lazy { BaseAnalyticsSender(scope) }
    @JvmField val m = lazy { DelayedAction { stopSelf() } }

    fun a() = logger

    override fun onCreate() {
        super.onCreate()
        scope.launch { PushTaskCoroutine(this@li0, null, 5).call() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Keeps a new push token. */
    fun b(event: r81, cont: Continuation<Any?>): Any? {
        e.value.a(event.a)
        return Unit
    }
}

/** The push host's events for the service. */
object c41 {
    @JvmField val d = BufferedChannel()

    /** Forwards [events] into [d]: a list flow (task 3) buffered through a channel flow (task 2), sent on by task 1. */
    fun a(events: List<y81>) {
        val list = object : Flow {
            override fun collect(collector: FlowCollector, cont: Continuation<Any?>) = PushTaskCoroutine(events, null, 3).invoke(collector, cont)
        }
        val buffered = object : ChannelFlow() {
            override fun collectTo(scope: ProducerScope, cont: Continuation<Any?>) = PushTaskCoroutine(list, scope, null, 1).invoke(null, cont)
        }
        MainScope().launch { PushTaskCoroutine(buffered, d, null, 1).call() }
    }
}

abstract class y81
class q81(@JvmField val a: PushMessage) : y81()
class r81(@JvmField val a: String) : y81()
class s81 : y81()
class t81(@JvmField val a: List<String>) : y81()

class PushMessage(
    val messageId: String?,
    val priority: Int,
    val ttl: Int,
    val from: String?,
    val collapseKey: String?,
    val data: Map<String, String>,
    val rawData: ByteArray?,
    val notification: Notification?,
    val clickActionType: Int?,
) {
    class Notification(
        val title: String?,
        val body: String?,
        val channelId: String?,
        val imageUrl: String?,
        val color: String?,
        val icon: String?,
        val clickAction: String?,
    )
}

data class q80(val a: String?, val b: String?, val c: String?, val d: String?, val e: String?, val f: String?, val g: String?, val clickActionType: Int?)

data class bh0(val messageId: String?, val priority: Int, val ttl: Int, val from: String?, val collapseKey: String?, val data: Map<String, String>, val notification: q80?)

data class r80(val title: String, val body: String, val channelId: String, val imageUrl: String, val color: String, val icon: String, val clickAction: String)

data class d60(val messageId: String?, val priority: Int, val ttl: Int, val collapseKey: String?, val data: Map<String, String>, val notification: r80?)

class s51(message: PushMessage) : BaseAnalyticsEvent("push_message_received", mapOf("message_id" to message.messageId))

class xp(private val message: d60, id: Int) : Runnable {
    override fun run() = DartSide.invokeMethod("onMessageReceived", message)
}

class k(id: Int) : Runnable {
    override fun run() = DartSide.invokeMethod("onDeletedMessages", null)
}

class a5(private val errors: List<String>, id: Int) : Runnable {
    override fun run() = DartSide.invokeMethod("onError", errors)
}
