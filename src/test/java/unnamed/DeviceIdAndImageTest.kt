/*
 * Checks both data sources against local servers. The device id comes from a Robolectric content
 * provider registered under authority "host", and the image comes from a JDK HttpServer on a free
 * loopback port.
 */
package unnamed

import android.graphics.Bitmap
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import com.vk.push.core.data.imageloader.ImageDownloader
import com.vk.push.core.deviceid.contentprovider.DeviceIdRemoteDataSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class DeviceIdAndImageTest : HostTest() {
    @Test
    fun readsTheDeviceIdThatTheHostProviderHolds() = runBlocking {
        val provider = Robolectric.setupContentProvider(DeviceIdProvider::class.java, "host")
        val uris = listOf("content://host/a", "content://host/b", "content://host/c", "content://nohost/a").map(Uri::parse)
        // Only a and b get ids; c goes to the provider but has none, and nohost has no provider,
        // so both give null.
        provider.ids[uris[0]] = "id-a"
        provider.ids[uris[1]] = "id-b"
        val source = DeviceIdRemoteDataSource(app)
        // Each uri is read in turn through suspendOn, resuming with a String or null.
        assertEquals(listOf("id-a", "id-b", null, null), uris.map { uri -> suspendOn { source.getDeviceId(uri, it) } })
    }

    @Test
    fun downloadsTheImageOrNothingOnAnError() = runBlocking {
        // A 3 by 2 PNG made with ImageIO, so the decoded Bitmap's size can be checked.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Port 0 lets the system choose a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/image.png"
            // A length of -1 sends the 404 with no body; for the 200 the length is the PNG's byte
            // count.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
            if (found) exchange.responseBody.write(png)
            exchange.close()
        }
        server.start()
        try {
            val loader = ImageLoader(ImageDownloader())
            val load = { path: String -> suspend { suspendOn { loader.load("http://127.0.0.1:${server.address.port}$path", it) } as Bitmap? } }
            val image = load("/image.png")()!!
            assertEquals(3 to 2, image.width to image.height)
            // The 404 takes the responseCode >= 400 branch, which gives null without reading a
            // body.
            assertNull(load("/missing.png")())
        } finally {
            // Stops at once, even when an assertion failed.
            server.stop(0)
        }
    }
}
