package com.vk.push.core.feature

/** The feature's name and its default: minutes that a push token is kept while no push host is installed. */
val pushTokenTtlWithoutHostMinutes = "push_token_ttl_without_host_minutes" to 1440
