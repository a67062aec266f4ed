package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import ru.rustore.flutter_rustore_push.FlutterRustorePushService
import java.time.Duration

class PushTokenTest : HostTest() {
    private fun stored() = app.getSharedPreferences("push_token", 0).getString("token", "")

    @Test
    fun receivedTokenIsStoredAndRemovedAtOnceBeforeInit() {
        val service = Robolectric.buildService(FlutterRustorePushService::class.java).create()
        PushHost.deliver(r81("token-1"))
        idle()
        assertEquals("token-1", stored())
        k61(app).d()
        idle()
        assertEquals(listOf<Any>("token-1"), PushHost.received)
        assertEquals("", stored())
        service.destroy()
    }

    @Test
    fun afterInitOneWorkerRemovesTheTokenOnceTheTtlHasPassed() {
        PushHost.features["push_token_ttl_without_host_minutes"] = 60
        au0(app).a("token-2")
        idle()
        l71(app)
        k61(app).d()
        idle(Duration.ofMinutes(59))
        assertEquals(emptyList<Any>(), PushHost.received)
        idle(Duration.ofMinutes(2))
        assertEquals(listOf<Any>("token-2"), PushHost.received)
        assertEquals("", stored())
    }

    @Test
    fun workerLeavesTheTokenOnceAHostIsInstalled() {
        PushHost.features["push_token_ttl_without_host_minutes"] = 1
        au0(app).a("token-4")
        idle()
        l71(app)
        PushHost.installed = true
        idle(Duration.ofMinutes(2))
        assertEquals(emptyList<Any>(), PushHost.received)
        assertEquals("token-4", stored())
    }

    @Test
    fun emptyTokenOrZeroTtlLeaveIt() {
        k61(app).d()
        PushHost.features["push_token_ttl_without_host_minutes"] = 0
        au0(app).a("token-3")
        idle()
        k61(app).d()
        idle(Duration.ofDays(2))
        assertEquals(emptyList<Any>(), PushHost.received)
        assertEquals("token-3", stored())
    }
}
