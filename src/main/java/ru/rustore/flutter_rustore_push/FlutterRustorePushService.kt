package ru.rustore.flutter_rustore_push

import android.os.Handler
import android.os.Looper
import unnamed.bh0
import unnamed.li0

/** The push service that the Flutter app declares: hands each event to the Dart side on the main thread. */
class FlutterRustorePushService : li0() {
    @JvmField val o = Handler(Looper.getMainLooper())

    companion object {
        /** Received messages by their id. */
        @JvmField val p = HashMap<String, bh0>()
    }
}
