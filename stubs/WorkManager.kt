// Replacement for the WorkManager classes that PushTaskCoroutine.kt uses under short names (androidx.work
// is not served here): unique one-time work that runs its worker on the main looper once its delay has passed.
@file:Suppress("ClassName", "UNUSED_PARAMETER")

package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper

class z11 private constructor(private val context: Context) {
    private val queued = HashSet<String>()

    fun enqueue(name: String, policy: Int, requests: List<h21>) {
        if (policy == 1 && !queued.add(name)) return
        for (request in requests) {
            Handler(Looper.getMainLooper()).postDelayed({
                queued.remove(name)
                (request.worker.getConstructor(Context::class.java, df::class.java).newInstance(context, request.e) as Runnable).run()
            }, request.g)
        }
    }

    companion object {
        private var instance: z11? = null
        fun a(context: Context) = instance?.takeIf { it.context === context } ?: z11(context).also { instance = it }
    }
}

class df(@JvmField val a: Map<String, Any?>) {
    companion object {
        fun b(data: df) = data.a.values.forEach { require(it == null || it is String || it is Number || it is Boolean) { "Unsupported input value $it" } }
    }
}

class gd

class yc(flags: Int) {
    @JvmField var a = 0
    @JvmField var b = false
    @JvmField var c = false
    @JvmField var d = false
    @JvmField var e = false
    @JvmField var f = 0L
    @JvmField var g = 0L
    @JvmField var h: gd? = null
}

class h21(@JvmField val worker: Class<*>) {
    @JvmField var e: df? = null
    @JvmField var g = 0L
    @JvmField var j: yc? = null
    @JvmField var l = 0
    @JvmField var m = 0L
}

class re(worker: Class<*>) {
    @JvmField var a = false
    @JvmField val c = h21(worker)
    fun a() = c
}

class q11(private val manager: z11, private val name: String, private val policy: Int, private val requests: List<h21>) {
    fun a(): q11 {
        manager.enqueue(name, policy, requests)
        return this
    }
}
