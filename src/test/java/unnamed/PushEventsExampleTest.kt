/*
 * Creates a FlutterRustorePushService before each test and destroys it after, then has PushHost
 * deliver events to it. main checks what each event becomes on the Dart side, which messages are
 * kept, the analytics sent per message and the self-stop. newEventDefersTheStop shows that a new
 * event restarts the wait before stopping.
 */
package unnamed

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.rustore.flutter_rustore_push.FlutterRustorePushService
import java.time.Duration

/** The start: plays the host's part for FlutterRustorePushService and prints what reaches the Dart side. */
class PushEventsExampleTest : HostTest() {
    private val service = Robolectric.buildService(FlutterRustorePushService::class.java)

    @Before
    fun start() {
        service.create()
    }

    @After
    fun stop() {
        service.destroy()
    }

    @Test
    fun main() {
        // A null body and image URL show how PushNotification fills missing values.
        val notification = PushMessage.Notification("Hi", null, "news", null, "#ff0000", "icon", "OPEN")
        PushHost.deliver(
            MessageReceivedEvent(PushMessage("m1", 1, 60, "host", "key", mapOf("k" to "v"), null, notification, 0)),
            MessageReceivedEvent(PushMessage(null, 0, 0, null, null, emptyMap(), null, null, null)),
            DeletedMessagesEvent(),
            ErrorEvent(listOf("E1", "E2")),
        )
        // Lets the service's task handle all four events before anything is checked.
        idle()
        DartSide.received.forEach(::println)
        println("messages: " + FlutterRustorePushService.messages.keys)

        // from and rawData are dropped; the null body becomes "" and the null image URL the text
        // "null".
        val message = MessageData("m1", 1, 60, "key", mapOf("k" to "v"), PushNotification("Hi", "", "news", "null", "#ff0000", "icon", "OPEN"))
        // A message without notification maps to MessageData with a null notification.
        val plain = MessageData(null, 0, 0, null, emptyMap(), null)
        assertEquals(
            listOf("onMessageReceived" to message, "onMessageReceived" to plain, "onDeletedMessages" to null, "onError" to listOf("E1", "E2")),
            DartSide.received,
        )
        // Only m1 is kept: the message with a null id is not stored.
        assertEquals(setOf("m1"), FlutterRustorePushService.messages.keys)
        assertEquals(listOf("m1", null), PushHost.received.map { (it as MessageReceivedAnalyticsEvent).params["message_id"] })
        // Twenty seconds without a new event is enough for the service to stop itself.
        idle(Duration.ofSeconds(20))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun newEventDefersTheStop() {
        PushHost.deliver(DeletedMessagesEvent())
        // At 15 seconds a second event comes; 15 more seconds leave the service running, and 5
        // after that stop it, 20 seconds after the last event.
        idle(Duration.ofSeconds(15))
        PushHost.deliver(DeletedMessagesEvent())
        idle(Duration.ofSeconds(15))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        idle(Duration.ofSeconds(5))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
