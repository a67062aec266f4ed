/*
 * Base for these Robolectric tests. It provides the test Application and a way to run the paused
 * main looper forward, and it resets static state before each test.
 */
package unnamed

import android.os.Looper.getMainLooper
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.rustore.flutter_rustore_push.FlutterRustorePushService
import java.time.Duration

/** Runs under Robolectric with the stand-ins and the client's static state cleared. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    protected val app = RuntimeEnvironment.getApplication()!!

    /**
     * idleFor runs every main-looper task due within time; Duration.ZERO runs only those already
     * due, which lets MainScope launches proceed.
     */
    protected fun idle(time: Duration = Duration.ZERO) = shadowOf(getMainLooper()).idleFor(time)

    /**
     * Static state such as PushHost's lists, DartSide, the service's message map and both
     * instances outlives each test in one JVM, so it is reset first.
     */
    @Before
    fun clearStandIns() {
        PushHost.received.clear()
        PushHost.features.clear()
        PushHost.initializedClientPackages.clear()
        PushHost.ready.value = false
        PushHost.installed = false
        DartSide.received.clear()
        FlutterRustorePushService.messages.clear()
        PushClient.instance = null
        ConfigModule.instance = null
    }
}
