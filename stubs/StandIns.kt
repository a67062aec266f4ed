// Stand-ins, not rebuilt: PushHost plays the push host app that the client talks to, DartSide the
// Flutter engine's Dart side that the service posts to, DeviceIdProvider the host app's device-id
// content provider. Each keeps what it receives; tests and the example set what it answers.
package unnamed

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import com.vk.push.common.AppInfo
import com.vk.push.common.analytics.BaseAnalyticsEvent
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.MutableStateFlow

object PushHost {
    @JvmField var installed = false
    @JvmField val ready = MutableStateFlow(false) // the host is ready to register clients
    @JvmField val features = HashMap<String, Any>()
    @JvmField val initializedClientPackages = HashSet<String>()
    @JvmField val received = ArrayList<Any>()

    fun deliver(vararg events: PushEvent) = PushEvents.forward(events.toList())
    fun send(event: BaseAnalyticsEvent) { received += event }
    fun removeToken(token: String) { received += token }
    fun getFeatureValue(feature: Pair<String, Any>, cont: Continuation<Any?>): Any = features[feature.first] ?: feature.second
    fun bind(reason: BindReason) = apply { received += reason }
    fun register(info: AppInfo) { received += info }
}

object DartSide {
    @JvmField val received = ArrayList<Pair<String, Any?>>()
    fun invokeMethod(method: String, arguments: Any?) { received += method to arguments }
}

class DeviceIdProvider : ContentProvider() {
    @JvmField val ids = HashMap<Uri, String>()
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        ids[uri]?.let { MatrixCursor(arrayOf("device_id")).apply { addRow(arrayOf(it)) } }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
