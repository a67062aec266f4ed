/*
 * Creating a PushClient sets up the client side. It becomes the static instance and installs a
 * ConfigModule. When no push host is installed it starts token removal, and it always starts
 * client-package reporting, each on its own MainScope. The rest are lazily built helpers, a
 * SharedPreferences store of AppInfo, and continuation-passing suspend lambdas that wait on a
 * state flow and register AppInfo with a bound host. onMasterHostUpdated launches a task that
 * MasterUpdateTest expects to send an update event first, and to bind and register only once
 * PushHost reports ready.
 */
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.app.Application
import android.content.Context
import com.vk.push.common.AppInfo
import com.vk.push.common.analytics.BaseAnalyticsEvent
import com.vk.push.core.analytics.BaseAnalyticsSender
import kotlin.coroutines.Continuation
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The push client that the app initialises with its Application. */
class PushClient(@JvmField val application: Application) {
    /**
     * Each helper is built on its first .value; init already reads analyticsSender, so that sender
     * exists from construction with its own MainScope.
     */
    @JvmField val appInfoStorage = lazy { AppInfoStorage(application) }
    @JvmField val analyticsSender = lazy { BaseAnalyticsSender(MainScope()) }
    @JvmField val hostConnection = lazy { HostConnection() }
    @JvmField val registrar = lazy { HostRegistrar() }

    init {
        // Static, so a second PushClient replaces the first; HostTest resets it between tests.
        instance = this
        ConfigModule.instance = ConfigModule(application)
        // Runs in a fresh MainScope, so removal is not tied to this client object.
        if (!PushHost.installed) PushTokenRemoval(application).start()
        ClientPackagesReporter(ClientsRepository(application), PushHost, analyticsSender.value).start(MainScope())
    }

    /** Registers this client again with the master push host that has updated. */
    fun onMasterHostUpdated() = MainScope().launch { PushTaskCoroutine(this@PushClient, null, 11).call() }

    companion object {
        @JvmField var instance: PushClient? = null
    }
}

/** The client app's AppInfo, kept in its SharedPreferences. */
class AppInfoStorage(private val context: Context) {
    private val prefs = context.getSharedPreferences("push_app_info", Context.MODE_PRIVATE)

    private fun current() = AppInfo(context.packageName, context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode)

    /**
     * Prefers the stored name and version, with version 0 when only the name is stored, else the
     * live values from the package manager; it never suspends.
     */
    fun load(cont: Continuation<Any?>): Any? = prefs.getString("package", null)?.let { AppInfo(it, prefs.getLong("version", 0)) } ?: current()

    fun refresh(cont: Continuation<Any?>): Any? {
        val info = current()
        // commit writes synchronously, so the record is on disk before Unit is returned.
        prefs.edit().putString("package", info.packageName).putLong("version", info.versionCode).commit()
        return Unit
    }
}

class HostConnection {
    @JvmField val host = PushHost
}

/** Waits until [state] is [value]. */
class AwaitState(private val state: StateFlow<Boolean>, private val value: Boolean, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    /**
     * StateFlow.first returns at once if the current value already equals value, else resumes on
     * the first matching update.
     */
    override fun invoke(scope: Any?, cont: Any?) = start(cont as Continuation<Any?>) { state.first { it == value } }
}

/** Binds to the push host and runs the registration block with it. */
class HostRegistrar {
    /**
     * Binds with reason first, then runs block with the bound host as its first argument and
     * passes block's result back.
     */
    fun register(application: Application, reason: BindReason, block: (Any?, Any?) -> Any?, cont: Continuation<Any?>) = block.invoke(PushHost.bind(reason), cont)
}

class RegistrationBlock(private val info: AppInfo?, private val client: PushClient, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    /**
     * A null info throws NullPointerException at info!!, and host must be a PushHost or the cast
     * throws.
     */
    override fun invoke(host: Any?, cont: Any?): Any? {
        (host as PushHost).register(info!!)
        return Unit
    }
}

enum class BindReason { x }

class ClientAnalyticsEvent(name: String) : BaseAnalyticsEvent(name)
