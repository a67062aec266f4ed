package unnamed

import com.vk.push.common.AppInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class MasterUpdateTest : HostTest() {
    @Test
    fun registersAgainOnceTheHostIsReady() {
        l71(app).onMasterHostUpdated()
        idle()
        val event = PushHost.received.single() as m71
        assertEquals("vkcm_sdk_client_update_master", event.name)
        PushHost.a.value = true
        idle()
        assertEquals(listOf(event, sg.x, AppInfo("ru.rustore.flutter_rustore_push", 0)), PushHost.received)
    }
}
