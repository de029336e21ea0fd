// Stand-in for the release download server that UpdateChecker asks, whose host can't be had here:
// it serves the files of one folder (the release folder, with its latest.json) over HTTP on
// loopback, on a free port. UpdateChecker is pointed at it by the system property
// localtype.updates.url (UpdateChecker.URL_PROPERTY). See README, "Stand-ins".
package dev.localtype.releases

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ReleaseServer(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A request is answered with the folder's file of the same name as its last path segment.
        createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path.substringAfterLast('/'))
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        start()
    }

    /** The address of the folder's file [name]. */
    fun url(name: String): String = "http://127.0.0.1:${server.address.port}/downloads/apps/localtype/$name"

    override fun close() = server.stop(0)
}

/** Serves the folder given as the first argument (default: the working folder) until stopped. */
fun main(args: Array<String>) {
    println(ReleaseServer(File(args.getOrElse(0) { "." })).url("latest.json"))
}
