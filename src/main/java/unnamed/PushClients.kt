@file:Suppress("ClassName", "UNUSED_PARAMETER")

package unnamed

import kotlin.coroutines.Continuation
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import com.vk.push.common.analytics.AnalyticsSender
import com.vk.push.common.analytics.BaseAnalyticsEvent
import com.vk.push.core.data.imageloader.ImageDownloader
import com.vk.push.core.deviceid.contentprovider.DeviceIdRemoteDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reports the client packages that can take pushes (task 8). */
class m61(@JvmField val a: ClientsRepository, @JvmField val b: PushHost, @JvmField val c: AnalyticsSender) {
    fun d(scope: CoroutineScope) = scope.launch { PushTaskCoroutine(this@m61, null, 8).call(this) }
}

/** The client package names ("packages", comma-separated) and whether they were reported, in SharedPreferences. */
class ClientsRepository(@JvmField val context: Context) {
    private val prefs = context.getSharedPreferences("push_clients", Context.MODE_PRIVATE)

    fun a(cont: Continuation<Any?>): Any? = prefs.getString("packages", "")!!.split(',').filter { it.isNotEmpty() }
    fun b(cont: Continuation<Any?>): Any? = prefs.contains("packages")
    fun c(cont: Continuation<Any?>): Any? = prefs.getBoolean("reported", false)
    fun e(cont: Continuation<Any?>): Any? {
        prefs.edit().putBoolean("reported", true).commit()
        return Unit
    }
}

class f71(@JvmField val packages: List<*>) : BaseAnalyticsEvent("client_packages", mapOf("packages" to packages))

/** Body 2 runs the query [a]; body 5 tells whether the package [a] is installed. */
class mm(private val a: Any?, private val b: Any?, completion: Continuation<Any?>?, private val id: Int) : (Any?, Any?) -> Any? {
    constructor(a: Any?, completion: Continuation<Any?>?, id: Int) : this(a, null, completion, id)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?, cont: Any?) = start(cont as Continuation<Any?>) {
        if (id == 2) {
            (a as () -> Any?)()
        } else {
            val installed = try {
                (b as m61).a.context.packageManager.getPackageInfo(a as String, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            a to installed
        }
    }
}

/** Queries the content provider at [uri] for the device id. */
class r7(private val source: DeviceIdRemoteDataSource, private val uri: Uri, id: Int) : () -> Any? {
    override fun invoke(): Any? = source.context.contentResolver.query(uri, null, null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
}

/** Loads notification images (task 9). */
class kf0(@JvmField val e: ImageDownloader) {
    fun load(url: String, cont: Continuation<Any?>) = PushTaskCoroutine(this, url, null, 9).invoke(null, cont)
}
