// Stand-in for the vendor's licence server behind API_URL, which can't be had here. It refuses every
// key and serial code, publishes the version it is started with and serves the update APK it is given
// (apk_url is empty without one). It listens on loopback; the host routes the vendor's host to it.
package licenceserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class LicenceServer(private val version: String, private val apk: File?) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port

    /** The query of each api.php request received, oldest first. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/api.php") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty()
            requests += query
            val reply = if (query.split('&').any { it.startsWith("code=") }) {
                JSONObject().put("ad_free_status", false).put("message", "Dieser Code ist ungültig.")
            } else {
                JSONObject().put("valid", false).put("version", version).put("apk_url", if (apk == null) "" else "http://127.0.0.1:$port/update.apk")
            }
            send(exchange, reply.toString().toByteArray(), "application/json; charset=utf-8")
        }
        if (apk != null) server.createContext("/update.apk") { send(it, apk.readBytes(), "application/vnd.android.package-archive") }
        server.start()
    }

    private fun send(exchange: HttpExchange, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
