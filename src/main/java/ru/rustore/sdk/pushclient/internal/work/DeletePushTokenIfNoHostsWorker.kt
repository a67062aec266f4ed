package ru.rustore.sdk.pushclient.internal.work

import android.content.Context
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import unnamed.Data
import unnamed.PushHost
import unnamed.PushTokenActor
import unnamed.TokenRemover
import unnamed.suspendOn

/** Removes the push token given under "push_token_key" when still no push host is installed. */
class DeletePushTokenIfNoHostsWorker(private val context: Context, private val input: Data) : Runnable {
    override fun run() {
        // A missing key or a non-String value throws here rather than removing an empty token.
        val token = input.values["push_token_key"] as String
        // The host check runs when the worker runs, so a host installed since scheduling keeps the
        // token.
        if (!PushHost.installed) MainScope().launch { suspendOn { TokenRemover(PushTokenActor(context)).remove(token, it) } }
    }
}
