/*
 * Checks two paths to PushHost. Analytics events from a push service's sender and from
 * PushClient's sender arrive in send order, and ClientPackagesReporter sends the client packages
 * only once. report() runs a fresh reporter on a main scope, idles the main looper and returns the
 * package list of each event received.
 */
package unnamed

import android.content.pm.PackageInfo
import android.os.Build
import com.vk.push.common.analytics.BaseAnalyticsEvent
import com.vk.push.core.analytics.BaseAnalyticsSender
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.rustore.flutter_rustore_push.FlutterRustorePushService

class ClientPackagesTest : HostTest() {
    private val prefs by lazy { app.getSharedPreferences("push_clients", 0) }

    private fun report(): List<Any?> {
        // Cleared here so each report returns only its own events.
        PushHost.received.clear()
        val scope = MainScope()
        ClientPackagesReporter(ClientsRepository(app), PushHost, BaseAnalyticsSender(scope)).start(scope)
        idle()
        return PushHost.received.map { (it as ClientPackagesEvent).packages }
    }

    @Test
    fun serviceAndClientEventsReachTheHostInOrder() {
        val controller = Robolectric.buildService(FlutterRustorePushService::class.java).create()
        val service = controller.get()
        val client = PushClient(app)
        // Runs the tasks that creating the service and the client started before anything is sent.
        idle()
        service.analyticsSender.value.send(BaseAnalyticsEvent("first"))
        service.analyticsSender.value.send(BaseAnalyticsEvent("second"))
        idle()
        client.analyticsSender.value.send(BaseAnalyticsEvent("third"))
        idle()
        assertEquals(listOf("first", "second", "third"), PushHost.received.map { (it as BaseAnalyticsEvent).name })
        controller.destroy()
    }

    @Test
    fun reportsTheClientsThatCanTakePushesOnce() {
        // Nothing stored yet, so no event is sent.
        assertEquals(emptyList<Any>(), report())
        prefs.edit().putString("packages", "a,b,c").commit()
        PushHost.initializedClientPackages += listOf("c", "a")
        // Of stored a,b,c only c and a were initialised, and the expected list a,c follows the
        // stored order rather than the order the host gave.
        assertEquals(listOf(listOf("a", "c")), report())
        assertTrue(prefs.getBoolean("reported", false))
        // Once reported is set, a further run sends nothing.
        assertEquals(emptyList<Any>(), report())

        prefs.edit().putBoolean("reported", false).commit()
        PushHost.initializedClientPackages.clear()
        // Second case: reported reset, no initialised packages, c and a installed and SDK_INT at
        // 29, with the same list expected.
        for (name in listOf("c", "a")) shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            assertEquals(listOf(listOf("a", "c")), report())
        } finally {
            // Restored in finally, so the level goes back even when the assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
