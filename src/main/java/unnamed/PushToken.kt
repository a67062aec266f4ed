@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.content.Context
import com.vk.push.common.AndroidLogger
import com.vk.push.common.Logger
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** The push token store in front of an actor: values offered are written in turn by [consumeMessage]. */
class PushTokenActor(@JvmField val scope: CoroutineScope, @JvmField val consumeMessage: (Any?, Continuation<Any?>) -> Any?) {
    /**
     * Writes run on a new MainScope through TokenStorage.
     */
    constructor(context: Context) : this(MainScope(), TokenWriter(TokenStorage(context)))

    /**
     * Unbounded, so offer never suspends the caller.
     */
    @JvmField val messageQueue = BufferedChannel()
    /**
     * Counts offered values not yet written; a drain runs only while it is above zero.
     */
    @JvmField val remainingMessages = AtomicInteger()

    fun offer(value: String) {
        messageQueue.offer(value)
        // Only the offer that lifts the count from 0 launches a drain; later offers join the
        // running one. A drain started at 0 fails its check.
        if (remainingMessages.getAndIncrement() == 0) scope.launch { PushTaskCoroutine(this@PushTokenActor, null, 6).call() }
    }

    /** Writes [value] at once. */
    fun write(value: String, cont: Continuation<Any?>) = PushTaskCoroutine(this, value, null, 10).invoke(null, cont)
}

class TokenWriter(@JvmField val tokenStorage: TokenStorage) : (Any?, Continuation<Any?>) -> Any? {
    /**
     * A value that is not a String throws ClassCastException.
     */
    override fun invoke(value: Any?, cont: Continuation<Any?>) = tokenStorage.write(TokenRecord(value as String), cont)
}

class TokenRecord(@JvmField val token: String)

@JvmInline
value class StoredToken(val token: String)

/** The push token in the app's SharedPreferences. */
class TokenStorage(context: Context) {
    private val prefs = context.getSharedPreferences("push_token", Context.MODE_PRIVATE)

    fun write(record: TokenRecord, cont: Continuation<Any?>): Any? {
        // commit writes before returning, so the token is on disk when write completes.
        prefs.edit().putString("token", record.token).commit()
        return Unit
    }

    /** The stored token, "" when none; it is read at once, so it never resumes with a [StoredToken]. */
    fun read(cont: Continuation<Any?>): Any? = prefs.getString("token", "")
}

class TokenRemover(private val store: PushTokenActor) {
    fun remove(token: String, cont: Continuation<Any?>): Any? {
        // The host is told of the removal before the local copy is cleared.
        PushHost.removeToken(token)
        // Stores "", which read gives back as no token.
        return store.write("", cont)
    }
}

/** Removes the push token when no push host is installed. */
class PushTokenRemoval(@JvmField val remover: TokenRemover, @JvmField val tokenStorage: TokenStorage, @JvmField val host: PushHost, @JvmField val logger: Logger) {
    /**
     * Each instance builds its own actor, scope and storage.
     */
    constructor(context: Context) : this(TokenRemover(PushTokenActor(context)), TokenStorage(context), PushHost, AndroidLogger("PushToken"))

    /**
     * A new MainScope per start, so the removal is not tied to any caller's lifetime.
     */
    fun start() = MainScope().launch { PushTaskCoroutine(this@PushTokenRemoval, null, 7).call() }
}

/**
 * [instance] is set by PushClient's init and is null before it.
 */
class ConfigModule(@JvmField val context: Context) {
    companion object {
        @JvmField var instance: ConfigModule? = null
    }
}
