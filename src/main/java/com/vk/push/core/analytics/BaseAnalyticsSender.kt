package com.vk.push.core.analytics

import com.vk.push.common.analytics.AnalyticsSender
import com.vk.push.common.analytics.BaseAnalyticsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.PushHost
import unnamed.PushTaskCoroutine
import unnamed.call
import unnamed.cw0
import unnamed.jd
import unnamed.u8

/** Queues each event and hands them, in order, to the push host from [scope]. */
class BaseAnalyticsSender(scope: CoroutineScope) : AnalyticsSender {
    private val eventsQueue = u8()

    init {
        scope.launch { PushTaskCoroutine(this@BaseAnalyticsSender, null, 0).call() }
    }

    override fun send(event: BaseAnalyticsEvent) = eventsQueue.offer(event)

    private fun handleEvent(event: BaseAnalyticsEvent, cont: jd): Any? {
        PushHost.send(event)
        return cw0.a
    }

    @Suppress("FunctionName")
    companion object {
        fun `access$getEventsQueue$p`(sender: BaseAnalyticsSender) = sender.eventsQueue
        fun `_access$handleEvent`(sender: BaseAnalyticsSender, event: BaseAnalyticsEvent, cont: jd) = sender.handleEvent(event, cont)
    }
}
