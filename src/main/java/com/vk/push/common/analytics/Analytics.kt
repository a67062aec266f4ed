/*
 * An analytics event is a name with parameters, handed to a sender.
 */
package com.vk.push.common.analytics

interface AnalyticsSender {
    fun send(event: BaseAnalyticsEvent)
}

open class BaseAnalyticsEvent(@JvmField val name: String, @JvmField val params: Map<String, Any?> = emptyMap())
