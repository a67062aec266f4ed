/*
 * Runs the task that PushTokenActor.offer launches directly, with remainingMessages preset and a
 * consumer that records values. With a count of 3 it waits on the queue and consumes three values
 * in order as they arrive. A closed queue makes it throw ClosedReceiveChannelException, and a
 * count of 0 fails a check.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class ActorQueueTest {
    /**
     * Setting the count instead of calling offer lets values be queued later without launching a
     * second task.
     */
    private fun store(scope: CoroutineScope, got: MutableList<Any?>, count: Int) =
        PushTokenActor(scope) { value, _ -> got += value; Unit }.apply { remainingMessages.set(count) }

    @Test
    fun drainsValuesSentWhileItWaits() = runBlocking {
        val got = ArrayList<Any?>()
        val store = store(this, got, 3)
        val task = async { PushTaskCoroutine(store, null, 6).call() }
        // Lets the task start and suspend on the empty queue before any value exists.
        yield()
        assertFalse(task.isCompleted)
        // One yield after each offer, so values arrive one at a time while the task waits.
        launch { for (value in listOf("a", "b", "c")) { store.messageQueue.offer(value); yield() } }
        task.await()
        assertEquals(listOf("a", "b", "c"), got)
    }

    @Test
    fun closedQueueThrowsAndZeroCountFails() = runBlocking<Unit> {
        val closed = store(this, ArrayList(), 1).apply { messageQueue.close() }
        // A nested runBlocking lets assertThrows see the exception thrown from the task.
        assertThrows(ClosedReceiveChannelException::class.java) { runBlocking { PushTaskCoroutine(closed, null, 6).call() } }
        val empty = store(this, ArrayList(), 0)
        assertEquals("Check failed.", assertThrows(IllegalStateException::class.java) { runBlocking { PushTaskCoroutine(empty, null, 6).call() } }.message)
    }
}
