@file:Suppress("ClassName", "UNUSED_PARAMETER")

package unnamed

import kotlin.coroutines.Continuation
import android.app.Application
import android.content.Context
import com.vk.push.common.AppInfo
import com.vk.push.common.analytics.BaseAnalyticsEvent
import com.vk.push.core.analytics.BaseAnalyticsSender
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The push client that the app initialises with its Application. */
class l71(@JvmField val e: Application) {
    @JvmField val k = lazy { w51(e) }
    @JvmField val g = lazy { BaseAnalyticsSender(MainScope()) }
    @JvmField val m = lazy { p71() }
    @JvmField val r = lazy { e71() }

    init {
        x = this
        wt.m = wt(e)
        if (!PushHost.installed) k61(e).d()
        m61(ClientsRepository(e), PushHost, g.value).d(MainScope())
    }

    /** Registers this client again with the master push host that has updated (task 11). */
    fun onMasterHostUpdated() = MainScope().launch { PushTaskCoroutine(this@l71, null, 11).call() }

    companion object {
        @JvmField var x: l71? = null
    }
}

/** The client app's AppInfo, kept in its SharedPreferences. */
class w51(private val context: Context) {
    private val prefs = context.getSharedPreferences("push_app_info", Context.MODE_PRIVATE)

    private fun current() = AppInfo(context.packageName, context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode)

    fun e(cont: Continuation<Any?>): Any? = prefs.getString("package", null)?.let { AppInfo(it, prefs.getLong("version", 0)) } ?: current()

    fun b(cont: Continuation<Any?>): Any? {
        val info = current()
        prefs.edit().putString("package", info.packageName).putLong("version", info.versionCode).commit()
        return Unit
    }
}

class p71 {
    @JvmField val a = PushHost
}

/** Waits until [state] is [value]. */
class k91(private val state: StateFlow<Boolean>, private val value: Boolean, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    override fun invoke(scope: Any?, cont: Any?) = start(cont as Continuation<Any?>) { state.first { it == value } }
}

/** Binds to the push host and runs the registration block with it. */
class e71 {
    fun a(application: Application, reason: sg, block: (Any?, Any?) -> Any?, cont: Continuation<Any?>) = block.invoke(PushHost.bind(reason), cont)
}

class i61(private val info: AppInfo?, private val client: l71, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    override fun invoke(host: Any?, cont: Any?): Any? {
        (host as PushHost).register(info!!)
        return Unit
    }
}

enum class sg { x }

class m71(name: String) : BaseAnalyticsEvent(name)
