package com.vk.push.core.utils

/** Keeps the first four characters and masks the rest. */
fun String.hideSensitive() = take(4) + "*".repeat(maxOf(0, length - 4))
