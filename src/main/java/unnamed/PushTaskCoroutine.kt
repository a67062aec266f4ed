/*
 * Runs twelve suspendable push-client tasks through one resumable object. Each instance is bound
 * to a taskId, and invokeSuspend sends it to one body. resumeLabel records where that body
 * suspended, so the next invokeSuspend call continues from that point. secondArg holds the owning
 * object or input for a run. firstArg holds a value the body must keep across a suspension, such
 * as an iterator, a token, a scope or an AppInfo. A run begins with invoke, which creates a fresh
 * instance through create and runs its first step.
 */
package unnamed

import android.net.Uri
import android.os.Build
import android.util.Log

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive

import com.vk.push.common.AppInfo
import com.vk.push.common.analytics.BaseAnalyticsEvent
import com.vk.push.core.analytics.BaseAnalyticsSender
import com.vk.push.core.deviceid.contentprovider.DeviceIdRemoteDataSource
import com.vk.push.core.feature.pushTokenTtlWithoutHostMinutes
import com.vk.push.core.utils.hideSensitive

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.TimeUnit

import ru.rustore.flutter_rustore_push.FlutterRustorePushService
import ru.rustore.sdk.pushclient.internal.work.DeletePushTokenIfNoHostsWorker

// Several suspend lambda bodies share this class; taskId selects the body.
class PushTaskCoroutine(
    @JvmField var firstArg: Any?,
    @JvmField val secondArg: Any?,
    completion: Continuation<Any?>?,
    @JvmField val taskId: Int,
) : SuspendLambda(2, completion), (Any?, Any?) -> Any? {
    /**
     * Records the suspension point: 0 before the first step, then a body-specific value set just
     * before each suspending call. Any value a body does not expect makes it fail with the "resume
     * before invoke" error.
     */
    @JvmField
    var resumeLabel: Int = 0

    /**
     * Leaves firstArg null. create uses this form for tasks whose first slot is filled later or
     * never used.
     */
    constructor(secondArg: Any?, completion: Continuation<Any?>?, taskId: Int) : this(null, secondArg, completion, taskId)

    /**
     * Builds a fresh instance for one run, so each run has its own resumeLabel and saved values.
     * Tasks 1, 4, 9 and 10 copy both captured values. Tasks 2, 3 and 8 put the invoke receiver
     * into firstArg: a producer scope, a flow collector or a coroutine scope. The other tasks keep
     * only secondArg, and any taskId not listed maps to 11.
     */
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> {
        when (taskId) {
            0 -> return PushTaskCoroutine(secondArg, completion, 0)
            1 -> return PushTaskCoroutine(firstArg, secondArg, completion, 1)
            2 -> {
                val task = PushTaskCoroutine(secondArg, completion, 2)
                task.firstArg = value
                return task
            }
            3 -> {
                val task = PushTaskCoroutine(secondArg, completion, 3)
                task.firstArg = value
                return task
            }
            4 -> return PushTaskCoroutine(firstArg, secondArg, completion, 4)
            5 -> return PushTaskCoroutine(secondArg, completion, 5)
            6 -> return PushTaskCoroutine(secondArg, completion, 6)
            7 -> return PushTaskCoroutine(secondArg, completion, 7)
            8 -> {
                val task = PushTaskCoroutine(secondArg, completion, 8)
                task.firstArg = value
                return task
            }
            9 -> return PushTaskCoroutine(firstArg, secondArg, completion, 9)
            10 -> return PushTaskCoroutine(firstArg, secondArg, completion, 10)
            else -> return PushTaskCoroutine(secondArg, completion, 11)
        }
    }

    /**
     * Starts a run by creating a new instance and running its first step with Unit as input. It
     * returns either the body's result or COROUTINE_SUSPENDED.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        return (create(value, completion as Continuation<Any?>) as PushTaskCoroutine).invokeSuspend(Unit)
    }

    /**
     * On the first step, result is Unit. On later steps it is the value of the call that last
     * suspended, and throwOnFailure rethrows it first if it carries an exception.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (taskId) {
            0 -> return runAnalyticsQueue(result)
            1 -> return runCollect(result)
            // Task 2 forwards the channel flow into the producer scope. At label 1, collectTo has
            // finished, so the body only returns Unit.
            2 -> {
                if (resumeLabel != 0) {
                    if (resumeLabel != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    throwOnFailure(result)
                } else {
                    throwOnFailure(result)
                    val scope = firstArg as ProducerScope
                    val flow = secondArg as ChannelFlow
                    resumeLabel = 1
                    if (flow.collectTo(scope, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Task 3 emits each list element into the collector through emitAll. It has the same
            // single suspension point as task 2.
            3 -> {
                if (resumeLabel != 0) {
                    if (resumeLabel != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    throwOnFailure(result)
                } else {
                    throwOnFailure(result)
                    val collector = firstArg as FlowCollector
                    val items = secondArg as List<*>
                    resumeLabel = 1
                    if (emitAll(items, collector, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            4 -> return runDeviceIdDownload(result)
            5 -> return runIncomingEvents(result)
            6 -> return runDrainAndInvoke(result)
            7 -> return runDeleteToken(result)
            8 -> return runClientPackages(result)
            // Task 9 makes one suspending call and returns its value or COROUTINE_SUSPENDED
            // unchanged. On a resume at label 1, the delivered result becomes the task's result.
            9 -> {
                if (resumeLabel != 0) {
                    if (resumeLabel == 1) {
                        throwOnFailure(result)
                        return result
                    }
                    error("call to 'resume' before 'invoke' with coroutine")
                }
                throwOnFailure(result)
                val downloader = (firstArg as ImageLoader).downloader
                val url = secondArg as String
                resumeLabel = 1
                return downloader.download(url, this)
            }
            // Task 10 writes the string as a TokenRecord through the token storage reached from
            // the actor's consumeMessage. It returns the write's result the same way task 9 does.
            10 -> {
                if (resumeLabel != 0) {
                    if (resumeLabel == 1) {
                        throwOnFailure(result)
                        return result
                    }
                    error("call to 'resume' before 'invoke' with coroutine")
                }
                throwOnFailure(result)
                val storage = (firstArg as PushTokenActor).consumeMessage as TokenWriter
                val value = secondArg as String
                resumeLabel = 1
                return storage.tokenStorage.write(TokenRecord(value), this)
            }
            else -> return runUpdateMaster(result)
        }
    }

    /**
     * Task 0 passes every event queued in the sender's eventsQueue to handleEvent, one at a time,
     * until the iterator reports no more elements. Label 1 waits on hasNext and label 2 waits on
     * handleEvent. The iterator is kept in firstArg across both.
     */
    private fun runAnalyticsQueue(result: Any?): Any? {
        val sender = secondArg as BaseAnalyticsSender
        val iterator: BufferedChannelIterator
        var hasNext: Any?
        if (resumeLabel == 1) {
            iterator = firstArg as BufferedChannelIterator
            throwOnFailure(result)
            hasNext = result
        } else {
            if (resumeLabel == 0) {
                throwOnFailure(result)
                iterator = sender.eventsQueue.iterator()
            } else if (resumeLabel == 2) {
                iterator = firstArg as BufferedChannelIterator
                throwOnFailure(result)
            } else {
                error("call to 'resume' before 'invoke' with coroutine")
            }
            // Saved before suspending, so a resume at label 1 finds the same iterator.
            firstArg = iterator
            resumeLabel = 1
            hasNext = iterator.hasNext(this)
            if (hasNext === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        while (true) {
            // A false hasNext means the queue is closed and drained, which ends the task.
            if (!(hasNext as Boolean)) {
                return Unit
            }
            val event = iterator.next() as BaseAnalyticsEvent
            firstArg = iterator
            resumeLabel = 2
            if (sender.handleEvent(event, this) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            firstArg = iterator
            resumeLabel = 1
            hasNext = iterator.hasNext(this)
            if (hasNext === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
    }

    /**
     * Task 1 collects the flow and forwards each value into the send channel through
     * SendingCollector. It returns Unit once collection ends.
     */
    private fun runCollect(result: Any?): Any? {
        if (resumeLabel != 0) {
            if (resumeLabel != 1) {
                error("call to 'resume' before 'invoke' with coroutine")
            }
            throwOnFailure(result)
        } else {
            throwOnFailure(result)
            val flow = firstArg as Flow
            val collector = secondArg as SendChannel
            resumeLabel = 1
            if (flow.collect(SendingCollector(collector, 0), this) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        return Unit
    }

    /**
     * Task 4 runs the device-id query for the URI on Dispatchers.IO through withContext and
     * returns what the query produces. A resume at label 1 returns that value.
     */
    private fun runDeviceIdDownload(result: Any?): Any? {
        if (resumeLabel != 0) {
            if (resumeLabel == 1) {
                throwOnFailure(result)
                return result
            }
            error("call to 'resume' before 'invoke' with coroutine")
        }
        throwOnFailure(result)
        val dataSource = firstArg as DeviceIdRemoteDataSource
        val uri = secondArg as Uri
        val query = DeviceIdQuery(dataSource, uri, 1)
        resumeLabel = 1
        return withContext(Dispatchers.IO, BlockingCall(query, null, 2), this)
    }

    /**
     * Task 5 is the service's event loop. It reads PushEvents.channel and dispatches each event by
     * its type. After every event it calls runWithDelay(20000L) on the stop-service action. Label
     * 1 waits on hasNext and label 2 waits on onNewToken.
     */
    private fun runIncomingEvents(result: Any?): Any? {
        val owner = secondArg as PushService
        val iterator: BufferedChannelIterator
        var hasNext: Any?
        if (resumeLabel == 1) {
            iterator = firstArg as BufferedChannelIterator
            throwOnFailure(result)
            hasNext = result
        } else {
            if (resumeLabel == 0) {
                throwOnFailure(result)
                // Reads tokenActor.value before the loop starts. The value itself is not used
                // here.
                owner.tokenActor.value
                iterator = BufferedChannelIterator(PushEvents.channel)
            } else if (resumeLabel == 2) {
                iterator = firstArg as BufferedChannelIterator
                throwOnFailure(result)
                owner.logger.info("Stop service deferred after last event")
                owner.stopServiceAction.value.runWithDelay(20000L)
            } else {
                error("call to 'resume' before 'invoke' with coroutine")
            }
            firstArg = iterator
            resumeLabel = 1
            hasNext = iterator.hasNext(this)
            if (hasNext === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        while (true) {
            if (!(hasNext as Boolean)) {
                return Unit
            }
            val event = iterator.next() as PushEvent
            owner.logger.info("Received event from channel: " + event.javaClass.simpleName)
            firstArg = iterator
            resumeLabel = 2
            // Only onNewToken can suspend. The other event kinds are posted to the service's
            // handler and return at once. Events of any other type are only logged before the
            // stop-service step.
            if (event is NewTokenEvent) {
                if (owner.onNewToken(event, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            } else if (event is MessageReceivedEvent) {
                // The message is copied into a RemoteMessage, stored by messageId in the service's
                // messages map, and into a MessageData posted to the handler. A message without an
                // id is not stored but is still delivered.
                val message = event.message
                owner.logger.info("Sending message to client via onMessageReceived method")
                val messageId = message.messageId
                val priority = message.priority
                val ttl = message.ttl
                val from = message.from
                val collapseKey = message.collapseKey
                val data = message.data
                val notification = message.notification
                val notificationData: NotificationData?
                if (notification != null) {
                    val clickActionType = message.clickActionType
                    notificationData = NotificationData(
                        notification.title,
                        notification.body,
                        notification.channelId,
                        notification.imageUrl,
                        notification.color,
                        notification.icon,
                        notification.clickAction,
                        clickActionType
                    )
                } else {
                    notificationData = null
                }
                val remoteMessage = RemoteMessage(messageId, priority, ttl, from, collapseKey, data, notificationData)
                val service = owner as FlutterRustorePushService
                Log.d("FlutterRustorePush", "onMessageReceived: " + remoteMessage)
                if (messageId != null) {
                    FlutterRustorePushService.messages.put(messageId, remoteMessage)
                }
                val pushNotification: PushNotification?
                if (notificationData != null) {
                    // Null text fields become empty strings. imageUrl goes through a string
                    // template, so a null URL becomes the text "null" rather than an empty string.
                    pushNotification = PushNotification(
                        notificationData.title ?: "",
                        notificationData.body ?: "",
                        notificationData.channelId ?: "",
                        "${notificationData.imageUrl}",
                        notificationData.color ?: "",
                        notificationData.icon ?: "",
                        notificationData.clickAction ?: ""
                    )
                } else {
                    pushNotification = null
                }
                val messageData = MessageData(messageId, priority, ttl, collapseKey, data, pushNotification)
                // Handler.post only queues the callback, so this loop does not wait for the client
                // code to run.
                service.handler.post(OnMessageReceivedCall(messageData, 0))
                // Analytics receive the original message, not the converted copy.
                owner.analyticsSender.value.send(MessageReceivedAnalyticsEvent(message))
                owner.logger.info("Sending message successful")
            } else if (event is DeletedMessagesEvent) {
                owner.logger.info("Sending on delete messages to client via onDeleteMessages method")
                val service = owner as FlutterRustorePushService
                Log.d("FlutterRustorePush", "onDeletedMessages")
                // Deleted messages carry no data, so the posted call gets only its fixed argument.
                service.handler.post(OnDeletedMessagesCall(1))
                owner.logger.info("Sending on delete messages successful")
            } else if (event is ErrorEvent) {
                owner.logger.info("Sending error to client via onError method")
                val errors = event.errors
                val service = owner as FlutterRustorePushService
                Log.d("FlutterRustorePush", "onError: " + errors)
                service.handler.post(OnErrorCall(errors, 8))
                owner.logger.info("Sending error messages successful")
            }
            // Runs after every event, whatever its type.
            owner.logger.info("Stop service deferred after last event")
            owner.stopServiceAction.value.runWithDelay(20000L)
            firstArg = iterator
            resumeLabel = 1
            hasNext = iterator.hasNext(this)
            if (hasNext === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
    }

    /**
     * Task 6 takes elements from the actor's messageQueue and passes each one to consumeMessage,
     * once per unit of remainingMessages. It returns Unit when the counter reaches 0. Label 1
     * means the receive suspended and result is the element. Label 2 means the action has
     * finished.
     */
    private fun runDrainAndInvoke(result: Any?): Any? {
        val owner = secondArg as PushTokenActor
        val remaining = owner.remainingMessages
        if (resumeLabel != 0) {
            if (resumeLabel != 1) {
                if (resumeLabel != 2) {
                    error("call to 'resume' before 'invoke' with coroutine")
                }
                throwOnFailure(result)
            } else {
                // Resumed with a received element, so the action saved in firstArg is applied to
                // it.
                val action = firstArg as (Any?, Continuation<Any?>) -> Any?
                throwOnFailure(result)
                firstArg = null
                resumeLabel = 2
                if (action.invoke(result, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // For example, with the counter at 3, three elements are consumed, and the third
            // decrement yields 0 and ends the task.
            if (remaining.decrementAndGet() == 0) {
                return Unit
            }
        } else {
            throwOnFailure(result)
            // A non-positive counter on entry fails with "Check failed." before any element is
            // taken.
            if (remaining.get() <= 0) {
                error("Check failed.")
            }
        }
        outer@ while (true) {
            // Each pass checks the actor's scope first. A cancelled scope therefore stops the loop
            // with its cancellation exception before another receive.
            owner.scope.ensureActive()
            val action = owner.consumeMessage
            val channel = owner.messageQueue
            // The action is kept in firstArg so a resume at label 1 can still apply it.
            firstArg = action
            resumeLabel = 1
            val closeUpdater = BufferedChannel.sendersAndCloseStatus
            val receiversUpdater = BufferedChannel.receivers
            val headUpdater = BufferedChannel.receiveSegment
            var segment = headUpdater.get(channel)
            // Receives one element from the channel, suspending while it is empty.
            while (!channel.isClosed(closeUpdater.get(channel), true)) {
                // Claims the next receive index. An index of k * SEGMENT_SIZE + s lives in segment
                // k at slot s. When that segment is not the cached one, it is looked up, and if
                // the lookup returns null a new index is claimed.
                val index = receiversUpdater.getAndIncrement(channel)
                val segmentId = index / ChannelCells.SEGMENT_SIZE
                val slot = (index % ChannelCells.SEGMENT_SIZE).toInt()
                if (segment.id != segmentId) {
                    val found = channel.findSegmentReceive(segmentId, segment) ?: continue
                    segment = found
                }
                // This first try passes no waiter. Any value other than the marker objects is the
                // element itself.
                var received: Any? = channel.updateCellReceive(segment, slot, index, null)
                if (received === ChannelCells.SUSPEND) {
                    error("unexpected")
                }
                // FAILED means this cell yields nothing. The slot is cleaned when a sender already
                // claimed that index, and then the next index is tried.
                if (received === ChannelCells.FAILED) {
                    if (index < channel.sendersCounter()) {
                        segment.onSlotCleaned()
                    }
                    continue
                }
                // Nothing is ready yet. The same cell is retried with a cancellable continuation
                // as the waiter, so the coroutine can suspend on it.
                if (received === ChannelCells.SUSPEND_NO_WAITER) {
                    val continuation = getOrCreateCancellableContinuation(intercepted())
                    try {
                        val firstTry = channel.updateCellReceive(segment, slot, index, continuation)
                        if (firstTry === ChannelCells.SUSPEND) {
                            // The receive is parked in the cell, and cancellation will clean up
                            // this segment slot.
                            continuation.invokeOnCancellation(segment, slot)
                        } else if (firstTry === ChannelCells.FAILED) {
                            if (index < channel.sendersCounter()) {
                                segment.onSlotCleaned()
                            }
                            // Repeats the receive loop, now always passing the continuation, until
                            // it suspends, gets an element or finds the channel closed.
                            var retrySegment = headUpdater.get(channel)
                            while (true) {
                                if (channel.isClosed(closeUpdater.get(channel), true)) {
                                    // A closed channel fails the continuation with the channel's
                                    // receive exception.
                                    continuation.resumeWith(Failure(channel.receiveException()))
                                    break
                                }
                                val retryIndex = receiversUpdater.getAndIncrement(channel)
                                val retrySegmentId = retryIndex / ChannelCells.SEGMENT_SIZE
                                val retrySlot = (retryIndex % ChannelCells.SEGMENT_SIZE).toInt()
                                val current: ChannelSegment
                                if (retrySegment.id != retrySegmentId) {
                                    current = channel.findSegmentReceive(retrySegmentId, retrySegment) ?: continue
                                } else {
                                    current = retrySegment
                                }
                                val retried = channel.updateCellReceive(current, retrySlot, retryIndex, continuation)
                                if (retried === ChannelCells.SUSPEND) {
                                    continuation.invokeOnCancellation(current, retrySlot)
                                    break
                                }
                                if (retried === ChannelCells.FAILED) {
                                    if (retryIndex < channel.sendersCounter()) {
                                        current.onSlotCleaned()
                                    }
                                    retrySegment = current
                                    continue
                                }
                                if (retried === ChannelCells.SUSPEND_NO_WAITER) {
                                    throw IllegalStateException("unexpected")
                                }
                                current.onSlotCleaned()
                                continuation.resume(retried, null)
                                break
                            }
                        } else {
                            segment.onSlotCleaned()
                            continuation.resume(firstTry, null)
                        }
                    } catch (e: Throwable) {
                        // Any exception during registration detaches the continuation before it is
                        // rethrown.
                        continuation.detachChild()
                        throw e
                    }
                    // This is either the element or COROUTINE_SUSPENDED while the receive is still
                    // waiting.
                    received = continuation.getResult()
                } else {
                    segment.onSlotCleaned()
                }
                // On suspension, the element arrives later as result at label 1.
                if (received === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                firstArg = null
                resumeLabel = 2
                if (action.invoke(received, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                if (remaining.decrementAndGet() == 0) {
                    return Unit
                }
                continue@outer
            }
            // Reached when the channel closed before an element could be taken.
            throw channel.receiveException()
        }
    }

    /**
     * Task 7 reads the stored push token and, if it is not empty, reads the
     * pushTokenTtlWithoutHostMinutes feature value. A TTL of zero ends the task. Otherwise
     * deletion is scheduled as delayed work, or the token is removed at once when that cannot be
     * enqueued. The labels are: 1 for the token read, 2 for the TTL read (token in firstArg), and
     * 3 for the removal.
     */
    private fun runDeleteToken(result: Any?): Any? {
        val owner = secondArg as PushTokenRemoval
        val token: String
        val ttlValue: Any?
        if (resumeLabel == 2) {
            token = firstArg as String
            throwOnFailure(result)
            ttlValue = result
        } else {
            val tokenValue: Any?
            if (resumeLabel == 0) {
                throwOnFailure(result)
                resumeLabel = 1
                tokenValue = owner.tokenStorage.read(this)
                if (tokenValue === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            } else if (resumeLabel == 1) {
                throwOnFailure(result)
                tokenValue = (result as StoredToken).token
            } else if (resumeLabel == 3) {
                throwOnFailure(result)
                return Unit
            } else {
                error("call to 'resume' before 'invoke' with coroutine")
            }
            token = tokenValue as String
            // An empty token leaves nothing to delete.
            if (token.length == 0) {
                return Unit
            }
            firstArg = token
            resumeLabel = 2
            ttlValue = owner.host.getFeatureValue(pushTokenTtlWithoutHostMinutes, this)
            if (ttlValue === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        val ttlMinutes = (ttlValue as Number).toInt()
        if (ttlMinutes != 0) {
            val delayMinutes = ttlMinutes.toLong()
            // Immediate removal below happens when there is no PushClient instance, when
            // WorkManager is unavailable or when enqueue returns null.
            if (PushClient.instance != null) {
                val config = ConfigModule.instance
                if (config == null) {
                    // ConfigModule must already be initialised here, or the task fails.
                    error("ConfigModule.init() must be called before accessing its members")
                }
                val applicationContext = config.context.applicationContext
                // Failures from getInstance are swallowed, and workManager then stays null.
                var workManager: WorkManager? = null
                try {
                    workManager = WorkManager.getInstance(applicationContext)
                } catch (e: Throwable) {
                }
                val inputValues = HashMap<String, Any?>()
                // The worker receives the token under the key push_token_key.
                inputValues["push_token_key"] = token
                val inputData = Data(inputValues)
                Data.validate(inputData)
                // Builds a delayed one-time request for DeletePushTokenIfNoHostsWorker.
                val requestBuilder = OneTimeWorkRequestBuilder(DeletePushTokenIfNoHostsWorker::class.java)
                requestBuilder.workSpec.input = inputData
                val networkRequest = NetworkRequestCompat()
                val constraints = Constraints(0)
                constraints.requiredNetworkType = 1
                constraints.contentTriggerUpdateDelayMillis = -1L
                constraints.contentTriggerMaxDelayMillis = -1L
                constraints.requiresCharging = false
                constraints.requiresDeviceIdle = false
                constraints.requiredNetworkType = 2
                constraints.requiresBatteryNotLow = false
                constraints.requiresStorageNotLow = false
                constraints.requiredNetworkRequest = networkRequest
                constraints.contentTriggerUpdateDelayMillis = -1L
                constraints.contentTriggerMaxDelayMillis = -1L
                val workSpec = requestBuilder.workSpec
                workSpec.constraints = constraints
                // For example, a TTL of 60 minutes becomes an initial delay of 3,600,000 ms.
                workSpec.initialDelay = TimeUnit.MINUTES.toMillis(delayMinutes)
                // Rejects a delay that, added to the current time in milliseconds, would exceed
                // Long.MAX_VALUE. Even the largest Int TTL, 2,147,483,647 minutes, is only about
                // 1.29e14 ms.
                val maxDelay = Long.MAX_VALUE - System.currentTimeMillis()
                val delaySpec = requestBuilder.workSpec
                if (maxDelay <= delaySpec.initialDelay) {
                    throw IllegalArgumentException("The given initial delay is too large and will cause an overflow!")
                }
                // Marks the backoff as set and uses 30000 ms as the backoff delay.
                requestBuilder.backoffCriteriaSet = true
                delaySpec.backoffPolicy = 1
                delaySpec.backoffDelayDuration = 30000L
                val workRequest = requestBuilder.build()
                if (workManager != null) {
                    val requests = Collections.singletonList(workRequest)
                    // The request is enqueued as unique work under a fixed name. How it combines
                    // with pending work of that name follows the policy argument passed here.
                    if (WorkContinuationImpl(workManager, "VKPNS_DeletePushTokenWorker", 1, requests).enqueue() != null) {
                        owner.logger.info(
                            "If the host app does not install then push token " + token.hideSensitive() + " will be deleted"
                        )
                        return Unit
                    }
                }
            }
            // Reached when scheduling was skipped or failed. Removal happens now, and label 3
            // resumes after it.
            owner.logger.info(
                "If the host app does not install then push token " + token.hideSensitive() + " will be deleted immediately"
            )
            firstArg = null
            resumeLabel = 3
            if (owner.remover.remove(token, this) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        return Unit
    }

    /**
     * Task 8 reports client packages at most once per run. It stops if there are no client
     * packages or they are already reported. Otherwise it builds the package list, sends it in a
     * ClientPackagesEvent and marks it reported. label holds the state on entry, so each later
     * label <= n block skips the steps already done. The scope in firstArg survives labels 1 to 3
     * for the async checks.
     */
    private fun runClientPackages(result: Any?): Any? {
        val owner = secondArg as ClientPackagesReporter
        val repository = owner.repository
        val label = resumeLabel
        var scope: CoroutineScope? = null
        var stepResult: Any? = result
        when (label) {
            0 -> {
                throwOnFailure(result)
                scope = firstArg as CoroutineScope
                firstArg = scope
                resumeLabel = 1
                stepResult = repository.hasClientPackages(this)
                if (stepResult === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Labels 1 to 3 resumed after a repository call, and stepResult already holds that
            // call's value.
            1, 2, 3 -> {
                scope = firstArg as CoroutineScope
                throwOnFailure(result)
            }
            // At label 4 the async results arrive as result, and no scope is needed any more.
            4 -> throwOnFailure(result)
            5 -> {
                throwOnFailure(result)
                return Unit
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }
        // Runs on a fresh start or on a resume at label 1, where stepResult is the answer from
        // hasClientPackages.
        if (label <= 1) {
            if (!(stepResult as Boolean)) {
                return Unit
            }
            firstArg = scope
            resumeLabel = 2
            stepResult = repository.isReported(this)
            if (stepResult === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        if (label <= 2) {
            // Already reported, so nothing is sent again.
            if (stepResult as Boolean) {
                return Unit
            }
            firstArg = scope
            resumeLabel = 3
            stepResult = repository.getClientPackages(this)
            if (stepResult === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        var packages: ArrayList<Any?>? = null
        if (label <= 3) {
            val clientPackages = stepResult as List<*>
            // From Android R (API 30), the host's initializedClientPackages filters the names
            // directly. On older versions, each package is checked asynchronously in the scope and
            // all answers are awaited together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val initializedClientPackages = owner.host.initializedClientPackages
                packages = ArrayList()
                for (packageName in clientPackages) {
                    if (initializedClientPackages.contains(packageName as String)) {
                        packages.add(packageName)
                    }
                }
            } else {
                val deferreds = ArrayList<Any?>(clientPackages.size)
                for (packageName in clientPackages) {
                    deferreds.add(async(scope, BlockingCall(packageName as String, owner, null, 5)))
                }
                // firstArg is cleared before waiting, since label 4 does not read the scope.
                firstArg = null
                resumeLabel = 4
                // An empty package list gives an empty result without suspending.
                if (deferreds.isEmpty()) {
                    stepResult = emptyList<Any?>()
                } else {
                    // Starts every check and waits until all of them complete.
                    val deferredArray = deferreds.toArray(arrayOfNulls<Deferred<Any?>>(0))
                    val awaitAll = AwaitAll(deferredArray)
                    val continuation = CancellableContinuationImpl(1, intercepted())
                    continuation.initCancellability()
                    val count = deferredArray.size
                    val nodes = arrayOfNulls<AwaitAllNode>(count)
                    for (index in 0 until count) {
                        val deferred = deferredArray[index]
                        val job = deferred as LazyDeferred
                        var state: Int
                        // Each lazy deferred is started here before its completion handler is
                        // attached.
                        do {
                            state = job.startInternal(LazyDeferred.startedUpdater.get(job))
                        } while (state != 0 && state != 1)
                        val node = AwaitAllNode(awaitAll, continuation)
                        // Each deferred gets its own node, and all nodes resume the one shared
                        // continuation through awaitAll.
                        node.handle = deferred.invokeOnCompletion(true, true, node)
                        nodes[index] = node
                    }
                    val disposer = DisposeHandlersOnCancel(nodes)
                    for (index in 0 until count) {
                        val node = nodes[index]
                        AwaitAllNode.disposerUpdater.set(node, disposer)
                    }
                    // If the continuation already finished while nodes were being attached, their
                    // handlers are disposed now. Otherwise cancellation disposes them later.
                    if (CancellableContinuationImpl.stateUpdater.get(continuation) !is NotCompleted) {
                        disposer.disposeAll()
                    } else {
                        continuation.invokeOnCancellation(disposer)
                    }
                    stepResult = continuation.getResult()
                }
                if (stepResult === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
        }
        // A null list means the per-package checks ran, either just now or before a resume at
        // label 4. Each result is a Pair of name and Boolean, and only names paired with true are
        // kept. For example, [(a,true),(b,false),(c,true)] gives [a, c].
        if (packages == null) {
            val results = stepResult as Iterable<*>
            val available = ArrayList<Any?>()
            for (item in results) {
                if ((item as Pair<*, *>).second as Boolean) {
                    available.add(item)
                }
            }
            packages = ArrayList(available.size)
            val size = available.size
            var index = 0
            while (index < size) {
                val item = available[index]
                index++
                packages.add((item as Pair<*, *>).first as String)
            }
        }
        // Sent before markReported. A resume at label 5 only returns Unit.
        owner.analyticsSender.send(ClientPackagesEvent(packages))
        firstArg = null
        resumeLabel = 5
        if (repository.markReported(this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        return Unit
    }

    /**
     * Task 11 loads the stored AppInfo and refreshes the storage. It then sends a
     * ClientAnalyticsEvent, waits through AwaitState on the host's ready state, and registers with
     * the registrar using a RegistrationBlock built from the AppInfo. As in task 8, the label on
     * entry decides which label <= n steps still run.
     */
    private fun runUpdateMaster(result: Any?): Any? {
        val owner = secondArg as PushClient
        val label = resumeLabel
        val appInfo: AppInfo?
        when (label) {
            0 -> {
                throwOnFailure(result)
                val storage = owner.appInfoStorage.value
                resumeLabel = 1
                val loaded = storage.load(this)
                if (loaded === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                appInfo = loaded as AppInfo
            }
            1 -> {
                throwOnFailure(result)
                appInfo = result as AppInfo
            }
            // Labels 2 and 3 recover the AppInfo saved in firstArg before suspending.
            2, 3 -> {
                appInfo = firstArg as AppInfo
                throwOnFailure(result)
            }
            4 -> {
                throwOnFailure(result)
                return Unit
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }
        if (label <= 1) {
            val storage = owner.appInfoStorage.value
            firstArg = appInfo
            resumeLabel = 2
            if (storage.refresh(this) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        if (label <= 2) {
            owner.analyticsSender.value.send(ClientAnalyticsEvent("vkcm_sdk_client_update_master"))
            val updater = owner.hostConnection.value
            firstArg = appInfo
            resumeLabel = 3
            val state = updater.host.ready
            // Registration runs only after this waiting scope completes.
            if (coroutineScope(AwaitState(state, true, null), this) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        val registrar = owner.registrar.value
        val application = owner.application
        val block = RegistrationBlock(appInfo, owner, null)
        // firstArg is cleared because the AppInfo now travels inside the block, and a resume at
        // label 4 only returns Unit.
        firstArg = null
        resumeLabel = 4
        if (registrar.register(application, BindReason.x, block, this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        return Unit
    }
}
