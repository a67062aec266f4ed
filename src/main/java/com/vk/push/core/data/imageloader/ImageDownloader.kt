package com.vk.push.core.data.imageloader

import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.start

class ImageDownloader {
    /** The image at [url] as a Bitmap, or null when the server answers with an error or the bytes are no image. */
    fun download(url: String, cont: Continuation<Any?>): Any? = start(cont) {
        // Connecting and decoding run on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // Status 400 and up gives null without reading the body; decodeStream gives null
                // for bytes that are no image; a failed connection throws.
                if (connection.responseCode >= 400) null else connection.inputStream.use(BitmapFactory::decodeStream)
            } finally {
                // Runs on success and on exception alike.
                connection.disconnect()
            }
        }
    }
}
