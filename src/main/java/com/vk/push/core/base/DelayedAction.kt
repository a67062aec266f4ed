package com.vk.push.core.base

import android.os.Handler
import android.os.Looper

/** Runs [action] once on the main looper after a delay; a new call replaces the pending run. */
class DelayedAction(private val action: Runnable) {
    private val handler = Handler(Looper.getMainLooper())

    fun runWithDelay(delayMillis: Long) {
        // Removing first makes repeated calls push the run back instead of queueing several runs.
        handler.removeCallbacks(action)
        handler.postDelayed(action, delayMillis)
    }
}
