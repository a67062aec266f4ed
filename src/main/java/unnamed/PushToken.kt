@file:Suppress("ClassName", "UNUSED_PARAMETER")

package unnamed

import kotlin.coroutines.Continuation
import android.content.Context
import com.vk.push.common.AndroidLogger
import com.vk.push.common.Logger
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** The push token store in front of an actor: values offered are written in turn by [g] (task 6). */
class au0(@JvmField val f: CoroutineScope, @JvmField val g: (Any?, Continuation<Any?>) -> Any?) {
    constructor(context: Context) : this(MainScope(), p51(TokenStorage(context)))

    @JvmField val h = BufferedChannel()
    @JvmField val i = AtomicInteger()

    fun a(value: String) {
        h.offer(value)
        if (i.getAndIncrement() == 0) f.launch { PushTaskCoroutine(this@au0, null, 6).call() }
    }

    /** Writes [value] at once (task 10). */
    fun b(value: String, cont: Continuation<Any?>) = PushTaskCoroutine(this, value, null, 10).invoke(null, cont)
}

class p51(@JvmField val a: TokenStorage) : (Any?, Continuation<Any?>) -> Any? {
    override fun invoke(value: Any?, cont: Continuation<Any?>) = a.write(w41(value as String), cont)
}

class w41(@JvmField val a: String)

@JvmInline
value class e41(val a: String)

/** The push token in the app's SharedPreferences. */
class TokenStorage(context: Context) {
    private val prefs = context.getSharedPreferences("push_token", Context.MODE_PRIVATE)

    fun write(record: w41, cont: Continuation<Any?>): Any? {
        prefs.edit().putString("token", record.a).commit()
        return Unit
    }

    /** The stored token, "" when none; it is read at once, so it never resumes with an [e41]. */
    fun c(cont: Continuation<Any?>): Any? = prefs.getString("token", "")
}

class TokenRemover(private val store: au0) {
    fun a(token: String, cont: Continuation<Any?>): Any? {
        PushHost.removeToken(token)
        return store.b("", cont)
    }
}

/** Removes the push token when no push host is installed (task 7). */
class k61(@JvmField val a: TokenRemover, @JvmField val b: TokenStorage, @JvmField val c: PushHost, @JvmField val e: Logger) {
    constructor(context: Context) : this(TokenRemover(au0(context)), TokenStorage(context), PushHost, AndroidLogger("PushToken"))

    fun d() = MainScope().launch { PushTaskCoroutine(this@k61, null, 7).call() }
}

class wt(@JvmField val a: Context) {
    companion object {
        @JvmField var m: wt? = null
    }
}
