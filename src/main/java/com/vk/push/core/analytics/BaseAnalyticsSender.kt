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
    internal val eventsQueue = u8()

    init {
        scope.launch { PushTaskCoroutine(this@BaseAnalyticsSender, null, 0).call() }
    }

    override fun send(event: BaseAnalyticsEvent) = eventsQueue.offer(event)

    internal fun handleEvent(event: BaseAnalyticsEvent, cont: jd): Any? {
        PushHost.send(event)
        return cw0.a
    }
}
