package com.vk.push.common

import android.util.Log

interface Logger {
    fun info(message: String, throwable: Throwable?)

    object DefaultImpls {
        /** Logs [message]; bit 2 of [mask] says that no throwable was given. */
        @Suppress("FunctionName")
        fun `info$default`(logger: Logger, message: String, throwable: Throwable?, mask: Int, marker: Any?) =
            logger.info(message, if (mask and 2 != 0) null else throwable)
    }
}

class AndroidLogger(private val tag: String) : Logger {
    override fun info(message: String, throwable: Throwable?) {
        Log.i(tag, message, throwable)
    }
}

data class AppInfo(val packageName: String, val versionCode: Long)
