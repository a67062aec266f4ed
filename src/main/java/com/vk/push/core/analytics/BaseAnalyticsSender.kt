/*
 * send offers the event to an unlimited queue and returns at once. The task launched in init on
 * scope drains that queue to PushHost, so nothing arrives before that scope's dispatcher runs.
 */
package com.vk.push.core.analytics

import com.vk.push.common.analytics.AnalyticsSender
import com.vk.push.common.analytics.BaseAnalyticsEvent
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.BufferedChannel
import unnamed.PushHost
import unnamed.PushTaskCoroutine
import unnamed.call

/** Queues each event and hands them, in order, to the push host from [scope]. */
class BaseAnalyticsSender(scope: CoroutineScope) : AnalyticsSender {
    internal val eventsQueue = BufferedChannel()

    init {
        scope.launch { PushTaskCoroutine(this@BaseAnalyticsSender, null, 0).call() }
    }

    override fun send(event: BaseAnalyticsEvent) = eventsQueue.offer(event)

    /**
     * Returns Unit directly and never COROUTINE_SUSPENDED, so a continuation-passing caller goes
     * on without waiting.
     */
    internal fun handleEvent(event: BaseAnalyticsEvent, cont: Continuation<Any?>): Any? {
        PushHost.send(event)
        return Unit
    }
}
