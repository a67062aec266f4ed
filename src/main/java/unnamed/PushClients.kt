/*
 * ClientPackagesReporter launches a task on the given scope. The task works from
 * ClientsRepository's SharedPreferences record of client packages and sends a ClientPackagesEvent
 * through the analytics sender. ClientPackagesTest expects the stored packages that the host has
 * initialised, or on API 29 those installed, sent once and then marked reported. BlockingCall is a
 * suspend lambda that, by id, runs a query function or checks a package through the reporter's
 * context. DeviceIdQuery reads the first column of the first row of a provider's cursor.
 */
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import com.vk.push.common.analytics.AnalyticsSender
import com.vk.push.common.analytics.BaseAnalyticsEvent
import com.vk.push.core.data.imageloader.ImageDownloader
import com.vk.push.core.deviceid.contentprovider.DeviceIdRemoteDataSource
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reports the client packages that can take pushes. */
class ClientPackagesReporter(@JvmField val repository: ClientsRepository, @JvmField val host: PushHost, @JvmField val analyticsSender: AnalyticsSender) {
    fun start(scope: CoroutineScope) = scope.launch { PushTaskCoroutine(this@ClientPackagesReporter, null, 8).call(this) }
}

/** The client package names ("packages", comma-separated) and whether they were reported, in SharedPreferences. */
class ClientsRepository(@JvmField val context: Context) {
    private val prefs = context.getSharedPreferences("push_clients", Context.MODE_PRIVATE)

    /**
     * An absent key gives "", which splits to [""] and is filtered to an empty list; empty entries
     * such as the middle of "a,,b" are dropped too.
     */
    fun getClientPackages(cont: Continuation<Any?>): Any? = prefs.getString("packages", "")!!.split(',').filter { it.isNotEmpty() }
    /**
     * True once the key exists, even when its string is empty and getClientPackages returns
     * nothing.
     */
    fun hasClientPackages(cont: Continuation<Any?>): Any? = prefs.contains("packages")
    fun isReported(cont: Continuation<Any?>): Any? = prefs.getBoolean("reported", false)
    fun markReported(cont: Continuation<Any?>): Any? {
        // commit is synchronous, so a later isReported on any thread sees true.
        prefs.edit().putBoolean("reported", true).commit()
        return Unit
    }
}

/**
 * The packages parameter holds the same list object as the packages field.
 */
class ClientPackagesEvent(@JvmField val packages: List<*>) : BaseAnalyticsEvent("client_packages", mapOf("packages" to packages))

/** With id 2 runs the query [argument]; with id 5 tells whether the package [argument] is installed. */
class BlockingCall(private val argument: Any?, private val owner: Any?, completion: Continuation<Any?>?, private val id: Int) : (Any?, Any?) -> Any? {
    constructor(argument: Any?, completion: Continuation<Any?>?, id: Int) : this(argument, null, completion, id)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?, cont: Any?) = start(cont as Continuation<Any?>) {
        // Any id other than 2 takes the package lookup branch, which needs owner to be a
        // ClientPackagesReporter.
        if (id == 2) {
            (argument as () -> Any?)()
        } else {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false; other exceptions propagate.
            val installed = try {
                (owner as ClientPackagesReporter).repository.context.packageManager.getPackageInfo(argument as String, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            // Keeps the name with its answer, for example ("a" to true).
            argument to installed
        }
    }
}

/** Queries the content provider at [uri] for the device id. */
class DeviceIdQuery(private val source: DeviceIdRemoteDataSource, private val uri: Uri, id: Int) : () -> Any? {
    /**
     * Null when query returns no cursor, as for an authority with no provider, or when the cursor
     * has no rows; use closes the cursor either way.
     */
    override fun invoke(): Any? = source.context.contentResolver.query(uri, null, null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
}

/** Loads notification images. */
class ImageLoader(@JvmField val downloader: ImageDownloader) {
    /**
     * Resumes with a Bitmap or null; DeviceIdAndImageTest expects null for a 404.
     */
    fun load(url: String, cont: Continuation<Any?>) = PushTaskCoroutine(this, url, null, 9).invoke(null, cont)
}
