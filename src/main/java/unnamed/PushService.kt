/*
 * PushService is a Service that refuses binding. onCreate launches, on the service's own main
 * scope, the task that takes events from PushEvents.channel, and onDestroy cancels that scope.
 * PushEvents.forward wraps an event list in a flow, buffers it through a ChannelFlow and sends
 * each event into that shared channel in list order. The data classes carry a host PushMessage to
 * the RemoteMessage kept by id and to the MessageData handed to the Dart side.
 * PushEventsExampleTest shows the mapping, and a self-stop between 15 and 20 seconds after the
 * last event.
 */
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.vk.push.common.AndroidLogger
import com.vk.push.common.Logger
import com.vk.push.common.analytics.BaseAnalyticsEvent
import com.vk.push.core.analytics.BaseAnalyticsSender
import com.vk.push.core.base.DelayedAction
import kotlin.coroutines.Continuation
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Push service base: from its creation it hands each event of [PushEvents.channel] on. */
abstract class PushService : Service() {
    /**
     * Cancelled in onDestroy, which ends the event task and the analytics sender's queue task,
     * since both run here.
     */
    private val scope = MainScope()
    @JvmField val logger: Logger = AndroidLogger("PushService")
    @JvmField val tokenActor = lazy { PushTokenActor(this) }
    @JvmField val analyticsSender = lazy { BaseAnalyticsSender(scope) }
    /**
     * Built on first .value; DelayedAction removes any pending run before posting, so each
     * runWithDelay restarts the wait before stopSelf.
     */
    @JvmField val stopServiceAction = lazy { DelayedAction { stopSelf() } }

    override fun onCreate() {
        super.onCreate()
        // MainScope dispatches to the main thread, so the task starts when the main looper next
        // runs, after onCreate returns.
        scope.launch { PushTaskCoroutine(this@PushService, null, 5).call() }
    }

    override fun onDestroy() {
        // Cancel before super.onDestroy so no launched coroutine runs against a destroyed service.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Returning null refuses every bind request.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /** Keeps a new push token. */
    fun onNewToken(event: NewTokenEvent, cont: Continuation<Any?>): Any? {
        // offer returns at once; the actor writes offered tokens in turn on its own scope.
        tokenActor.value.offer(event.token)
        return Unit
    }
}

/** The push host's events for the service. */
object PushEvents {
    /**
     * Unlimited, so offers from forward never suspend, and the service's task waits here for the
     * next event.
     */
    @JvmField val channel = BufferedChannel()

    /** Forwards [events] into [channel]: a list flow buffered through a channel flow. */
    fun forward(events: List<PushEvent>) {
        // A cold flow: each collect runs the task over events with the given collector.
        val list = object : Flow {
            override fun collect(collector: FlowCollector, cont: Continuation<Any?>) = PushTaskCoroutine(events, null, 3).invoke(collector, cont)
        }
        // Collecting this runs collectTo in a child coroutine that fills a fresh channel and
        // closes it when done, while the collector emits each item as it arrives.
        val buffered = object : ChannelFlow() {
            override fun collectTo(scope: ProducerScope, cont: Continuation<Any?>) = PushTaskCoroutine(list, scope, null, 1).invoke(null, cont)
        }
        // Each call uses a fresh MainScope, so a batch is not cancelled when a service is
        // destroyed.
        MainScope().launch { PushTaskCoroutine(buffered, channel, null, 1).call() }
    }
}

abstract class PushEvent
class MessageReceivedEvent(@JvmField val message: PushMessage) : PushEvent()
class NewTokenEvent(@JvmField val token: String) : PushEvent()
class DeletedMessagesEvent : PushEvent()
/**
 * OnErrorCall passes this same list, in its order, to the Dart side.
 */
class ErrorEvent(@JvmField val errors: List<String>) : PushEvent()

/**
 * rawData has no counterpart in RemoteMessage or MessageData.
 */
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

/**
 * Adds clickActionType, which PushMessage keeps on the message rather than on its Notification.
 */
data class NotificationData(val title: String?, val body: String?, val channelId: String?, val imageUrl: String?, val color: String?, val icon: String?, val clickAction: String?, val clickActionType: Int?)

data class RemoteMessage(val messageId: String?, val priority: Int, val ttl: Int, val from: String?, val collapseKey: String?, val data: Map<String, String>, val notification: NotificationData?)

/**
 * Every field is non-null; PushEventsExampleTest expects a null body as "" and a null imageUrl as
 * the text "null".
 */
data class PushNotification(val title: String, val body: String, val channelId: String, val imageUrl: String, val color: String, val icon: String, val clickAction: String)

/**
 * Leaves out from, which RemoteMessage keeps.
 */
data class MessageData(val messageId: String?, val priority: Int, val ttl: Int, val collapseKey: String?, val data: Map<String, String>, val notification: PushNotification?)

/**
 * message_id may be null; PushEventsExampleTest expects "m1" then null for its two messages.
 */
class MessageReceivedAnalyticsEvent(message: PushMessage) : BaseAnalyticsEvent("push_message_received", mapOf("message_id" to message.messageId))

/**
 * Each of these calls hands a method name and one argument to DartSide; the id argument is not
 * stored.
 */
class OnMessageReceivedCall(private val message: MessageData, id: Int) : Runnable {
    override fun run() = DartSide.invokeMethod("onMessageReceived", message)
}

class OnDeletedMessagesCall(id: Int) : Runnable {
    override fun run() = DartSide.invokeMethod("onDeletedMessages", null)
}

class OnErrorCall(private val errors: List<String>, id: Int) : Runnable {
    override fun run() = DartSide.invokeMethod("onError", errors)
}
