/*
 * Stand-in for the event feed site (app.json and data/events.json), which can't be had here: a
 * static-file HTTP server on 127.0.0.1, on a free port, that serves one folder's files by path.
 * The query string is ignored, a missing file gets 404, and every reply allows any origin, as the
 * page reads the same files.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class FeedServer(private val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base to set as lv.mirafen.feed. */
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val file = File(root, ex.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            ex.responseHeaders.add("Access-Control-Allow-Origin", "*")
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
