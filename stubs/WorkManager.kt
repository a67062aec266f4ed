// Replacement for the WorkManager classes that PushTaskCoroutine.kt uses (androidx.work
// is not served here): unique one-time work that runs its worker on the main looper once its delay has passed.
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper

class WorkManager private constructor(private val context: Context) {
    private val queued = HashSet<String>()

    fun enqueue(name: String, policy: Int, requests: List<WorkSpec>) {
        if (policy == 1 && !queued.add(name)) return
        for (request in requests) {
            // Runs each worker on the main thread once its delay has passed, ignoring constraints
            // and backoff. Real WorkManager runs a Worker on a background executor, only after its
            // constraints are met, and retries it according to its backoff settings.
            Handler(Looper.getMainLooper()).postDelayed({
                queued.remove(name)
                (request.worker.getConstructor(Context::class.java, Data::class.java).newInstance(context, request.input) as Runnable).run()
            }, request.initialDelay)
        }
    }

    companion object {
        private var instance: WorkManager? = null
        fun getInstance(context: Context) = instance?.takeIf { it.context === context } ?: WorkManager(context).also { instance = it }
    }
}

class Data(@JvmField val values: Map<String, Any?>) {
    companion object {
        fun validate(data: Data) = data.values.values.forEach { require(it == null || it is String || it is Number || it is Boolean) { "Unsupported input value $it" } }
    }
}

class NetworkRequestCompat

class Constraints(flags: Int) {
    @JvmField var requiredNetworkType = 0
    @JvmField var requiresCharging = false
    @JvmField var requiresDeviceIdle = false
    @JvmField var requiresBatteryNotLow = false
    @JvmField var requiresStorageNotLow = false
    @JvmField var contentTriggerUpdateDelayMillis = 0L
    @JvmField var contentTriggerMaxDelayMillis = 0L
    @JvmField var requiredNetworkRequest: NetworkRequestCompat? = null
}

class WorkSpec(@JvmField val worker: Class<*>) {
    @JvmField var input: Data? = null
    @JvmField var initialDelay = 0L
    @JvmField var constraints: Constraints? = null
    @JvmField var backoffPolicy = 0
    @JvmField var backoffDelayDuration = 0L
}

class OneTimeWorkRequestBuilder(worker: Class<*>) {
    @JvmField var backoffCriteriaSet = false
    @JvmField val workSpec = WorkSpec(worker)
    fun build() = workSpec
}

class WorkContinuationImpl(private val manager: WorkManager, private val name: String, private val policy: Int, private val requests: List<WorkSpec>) {
    fun enqueue(): WorkContinuationImpl {
        manager.enqueue(name, policy, requests)
        return this
    }
}
