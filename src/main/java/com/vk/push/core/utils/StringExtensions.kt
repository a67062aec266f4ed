package com.vk.push.core.utils

object StringExtensionsKt {
    /** Keeps the first four characters and masks the rest. */
    fun hideSensitive(value: String) = value.take(4) + "*".repeat(maxOf(0, value.length - 4))
}
