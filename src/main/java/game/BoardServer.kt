/*
 * Runs a small HTTP server for the billboard page, font and photos, one request per connection. A
 * daemon thread accepts sockets and hands each admitted one to its own thread, which parses the
 * request, routes it by method and path, and answers through reply. The clients set, photo writes
 * and close all take the instance monitor, so close cannot race a new admission or a write in
 * progress.
 */
package game

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

// Serves the billboard page and its photo gallery over HTTP on the local
// network. Each server gets a fresh unguessable path prefix, and the listener
// closes connections from peers that are not site-local or loopback, or that
// arrive while eight others are already being served.
class BoardServer(
    address: InetAddress,
    private val photos: BoardPhotos,
    private val page: ByteArray,
    private val font: ByteArray,
) : Closeable {
    /**
     * Holds sockets whose requests are still being served; guarded by the instance monitor and
     * used both for the eight-client cap and so close can shut them.
     */
    private val clients = LinkedHashSet<Socket>()
    /**
     * A dash-free UUID is 32 hex characters; any request path lacking this prefix gets 404.
     */
    private val prefix = "/${UUID.randomUUID().toString().replace("-", "")}/"
    /**
     * Port 0 lets the system pick a free port, which url then reports.
     */
    private val listener = ServerSocket(0, 8, address)
    val url = "http://${address.hostAddress}:${listener.localPort}$prefix"

    init {
        thread(isDaemon = true, name = "Billboard session") {
            while (!listener.isClosed) {
                val socket = try {
                    // Once close shuts the listener, accept throws and the loop ends.
                    listener.accept()
                } catch (e: IOException) {
                    break
                }
                // Checking isClosed under the same lock as close means no socket is added after
                // close has walked the set.
                synchronized(this) {
                    val local = socket.inetAddress.isSiteLocalAddress || socket.inetAddress.isLoopbackAddress
                    if (listener.isClosed || clients.size >= 8 || !local) {
                        socket.close()
                    } else {
                        clients.add(socket)
                        thread(isDaemon = true, name = "Billboard request") {
                            try {
                                socket.use { serve(it) }
                            } catch (e: IOException) {
                            } finally {
                                // Runs even after a failure, so the slot always frees up for the
                                // cap.
                                synchronized(this) { clients.remove(socket) }
                            }
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    override fun close() {
        listener.close()
        clients.forEach { try { it.close() } catch (e: IOException) {} }
    }

    private fun serve(socket: Socket) {
        // A client that stalls for eight seconds makes the read throw, ending the request thread.
        socket.soTimeout = 8_000
        val input = DataInputStream(socket.getInputStream().buffered())
        val header = StringBuilder()
        // Reads a byte at a time up to the blank line, so no body byte is consumed; a header past
        // 8192 characters drops the connection unanswered.
        while (!header.endsWith("\r\n\r\n")) {
            if (header.length >= 8192) return
            header.append(input.readUnsignedByte().toChar())
        }
        val lines = header.lines()
        val request = lines.first().split(' ')
        // "GET /<prefix>gallery HTTP/1.1" splits into three parts, with path "gallery".
        if (request.size != 3 || !request[1].startsWith(prefix))
            return reply(socket, "404 Not Found")
        val method = request[0]
        val path = request[1].removePrefix(prefix)
        if (method == "GET" && path == "") {
            return reply(socket, body = page, type = "text/html; charset=utf-8")
        }
        if (method == "GET" && path == "display.ttf") {
            return reply(socket, body = font, type = "font/ttf")
        }
        if (method == "GET" && path == "gallery") {
            val body = photos.ids().joinToString(prefix = "[", postfix = "]", separator = ",").toByteArray()
            return reply(socket, body = body, type = "application/json")
        }
        if (method == "GET" && path == "revision") {
            return reply(socket, body = photos.revision.toString().toByteArray(), type = "text/plain")
        }
        val id = path.toLongOrNull()
        // Beyond the fixed names, only numeric ids and POST to "add" go on; a DELETE to "add" gets
        // 404.
        if (id == null && (path != "add" || method != "POST")) {
            return reply(socket, "404 Not Found")
        }
        if (method == "GET") {
            val photo = photos.read(id!!) ?: return reply(socket, "404 Not Found")
            return reply(socket, body = photo.bytes)
        }
        // Writes require an application header, which a plain form
        // submission cannot send.
        val headers = lines.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        // Bodies are read only by Content-Length, so chunked uploads are refused.
        if (headers["x-billboard"] != "1" || "transfer-encoding" in headers)
            return reply(socket, "400 Bad Request")
        if (method !in listOf("POST", "DELETE"))
            return reply(socket, "405 Method Not Allowed")
        // A POST to "add" saves with a null id; a POST to a number passes that id to save.
        val photo = if (method == "POST") {
            val size = headers["content-length"]?.toIntOrNull() ?: return reply(socket, "400 Bad Request")
            if (size !in 12..MAX_PHOTO_BYTES) return reply(socket, "400 Bad Request")
            val bytes = ByteArray(size)
            input.readFully(bytes)
            try {
                BoardPhoto(bytes)
            } catch (e: IllegalArgumentException) {
                return reply(socket, "400 Bad Request")
            }
        } else null
        val status = try {
            synchronized(this) {
                // A server closed during the upload drops the connection without a reply.
                if (listener.isClosed) return
                if (photo == null) {
                    if (photos.remove(id!!)) "204 No Content" else "404 Not Found"
                } else {
                    if (photos.save(photo, id) != null) "204 No Content" else "404 Not Found"
                }
            }
        } catch (e: IOException) {
            return reply(socket, "500 Save Failed")
        }
        reply(socket, status)
    }

    private fun reply(
        socket: Socket,
        status: String = "200 OK",
        body: ByteArray = ByteArray(0),
        type: String = "application/octet-stream",
    ) {
        val output = socket.getOutputStream().buffered()
        // Content-Length always equals the body size and Connection is close, so the client reads
        // exactly one response.
        output.write(
            ("HTTP/1.1 $status\r\nConnection: close\r\nContent-Type: $type" +
            "\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer" +
            "\r\nX-Content-Type-Options: nosniff" +
            "\r\nContent-Security-Policy: default-src 'none'; font-src 'self'; connect-src 'self'; img-src blob: data:; script-src 'unsafe-inline'; style-src 'unsafe-inline'; frame-ancestors 'none'; base-uri 'none'" +
            "\r\nContent-Length: ${body.size}\r\n\r\n")
                .toByteArray()
        )
        output.write(body)
        output.flush()
    }
}

/*
 * Chooses a site-local IPv4 address on a wired or wireless interface for the billboard server to
 * bind.
 */
fun wifiAddress(): InetAddress? = NetworkInterface.getNetworkInterfaces().toList()
    .filter { it.name.startsWith("wlan") || it.name.startsWith("en") || it.name.startsWith("eth") || it.name.startsWith("wl") }
    .sortedBy { it.name !in listOf("wlan0", "en0") }
    .flatMap { it.inetAddresses.toList() }
    .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
