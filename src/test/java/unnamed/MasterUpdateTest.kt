/*
 * Checks that onMasterHostUpdated sends the update event first, and binds and registers AppInfo
 * with version 0 only once PushHost.ready becomes true.
 */
package unnamed

import com.vk.push.common.AppInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class MasterUpdateTest : HostTest() {
    @Test
    fun registersAgainOnceTheHostIsReady() {
        PushClient(app).onMasterHostUpdated()
        idle()
        val event = PushHost.received.single() as ClientAnalyticsEvent
        assertEquals("vkcm_sdk_client_update_master", event.name)
        PushHost.ready.value = true
        idle()
        assertEquals(listOf(event, BindReason.x, AppInfo("ru.rustore.flutter_rustore_push", 0)), PushHost.received)
    }
}
