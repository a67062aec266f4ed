/*
 * Logger's Android form writes info lines to logcat under one tag; AppInfo pairs a package name
 * with its version code.
 */
package com.vk.push.common

import android.util.Log

interface Logger {
    fun info(message: String, throwable: Throwable? = null)
}

class AndroidLogger(private val tag: String) : Logger {
    override fun info(message: String, throwable: Throwable?) {
        Log.i(tag, message, throwable)
    }
}

data class AppInfo(val packageName: String, val versionCode: Long)
