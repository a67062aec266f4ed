package com.vk.push.core.deviceid.contentprovider

import android.content.Context
import android.net.Uri
import kotlin.coroutines.Continuation
import unnamed.PushTaskCoroutine

/** Reads the device id that the host app's content provider at a uri holds. */
class DeviceIdRemoteDataSource(@JvmField val context: Context) {
    /**
     * Resumes with null when no provider answers the uri or its cursor is empty.
     */
    fun getDeviceId(uri: Uri, cont: Continuation<Any?>) = PushTaskCoroutine(this, uri, null, 4).invoke(null, cont)
}
