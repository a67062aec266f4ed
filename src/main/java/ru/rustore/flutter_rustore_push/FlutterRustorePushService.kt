package ru.rustore.flutter_rustore_push

import android.os.Handler
import android.os.Looper
import unnamed.PushService
import unnamed.RemoteMessage

/** The push service that the Flutter app declares: hands each event to the Dart side on the main thread. */
class FlutterRustorePushService : PushService() {
    /**
     * Posts to the main looper, so work handed to it runs on the main thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())

    /**
     * Static, so it outlives each service instance; messages with a null id are not kept.
     */
    companion object {
        /** Received messages by their id. */
        @JvmField val messages = HashMap<String, RemoteMessage>()
    }
}
