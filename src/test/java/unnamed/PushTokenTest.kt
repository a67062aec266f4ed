/*
 * Checks when a stored push token is removed. store sets the token's time to live in minutes as a
 * host feature, then offers the token through a PushTokenActor. A removal shows up as the token in
 * PushHost.received and "" left in SharedPreferences.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import ru.rustore.flutter_rustore_push.FlutterRustorePushService
import java.time.Duration

class PushTokenTest : HostTest() {
    private fun stored() = app.getSharedPreferences("push_token", 0).getString("token", "")

    private fun store(token: String, ttlMinutes: Int) {
        PushHost.features["push_token_ttl_without_host_minutes"] = ttlMinutes
        PushTokenActor(app).offer(token)
        idle()
    }

    @Test
    fun receivedTokenIsStoredAndRemovedAtOnceBeforeInit() {
        val service = Robolectric.buildService(FlutterRustorePushService::class.java).create()
        PushHost.deliver(NewTokenEvent("token-1"))
        idle()
        assertEquals("token-1", stored())
        // No PushClient exists here, and removal happens on the first idle.
        PushTokenRemoval(app).start()
        idle()
        assertEquals(listOf<Any>("token-1"), PushHost.received)
        assertEquals("", stored())
        service.destroy()
    }

    @Test
    fun afterInitOneWorkerRemovesTheTokenOnceTheTtlHasPassed() {
        store("token-2", 60)
        PushClient(app)
        PushTokenRemoval(app).start()
        // With a 60-minute TTL, nothing is removed at 59 minutes and the token is gone by 61.
        idle(Duration.ofMinutes(59))
        assertEquals(emptyList<Any>(), PushHost.received)
        idle(Duration.ofMinutes(2))
        assertEquals(listOf<Any>("token-2"), PushHost.received)
        assertEquals("", stored())
    }

    @Test
    fun workerLeavesTheTokenOnceAHostIsInstalled() {
        store("token-4", 1)
        PushClient(app)
        // Installed before the wait, so the token stays.
        PushHost.installed = true
        idle(Duration.ofMinutes(2))
        assertEquals(emptyList<Any>(), PushHost.received)
        assertEquals("token-4", stored())
    }

    @Test
    fun emptyTokenOrZeroTtlLeaveIt() {
        // Runs with nothing stored; then, with the TTL at 0, the token is still there after two
        // days.
        PushTokenRemoval(app).start()
        store("token-3", 0)
        PushTokenRemoval(app).start()
        idle(Duration.ofDays(2))
        assertEquals(emptyList<Any>(), PushHost.received)
        assertEquals("token-3", stored())
    }
}
