// Stand-in for the board site and its image host, which can't be reached here: HTTPS on localhost,
// on a free port, with the certificate of the test JVM's trust store (target/standin.p12). Each
// folder under `boards` is a board: name.txt (optional) gives its twitter:title, 236x/ its sized
// images, originals/ the originals it has; a missing original is denied as the image host does.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class BoardSite(private val boards: File) {
    private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)

    fun boardUrl(user: String, board: String) = "https://localhost:${server.address.port}/$user/$board/"

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    // While above 0, each board page request is refused (503) and counted down.
    var refusedPageFetches = 0

    fun stop() = server.stop(0)

    // /236x/BOARD/FILE and /originals/BOARD/FILE are images; /USER/BOARD/ is a board page.
    private fun serve(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        val file = if (parts.size == 3) File(boards, "${parts[1]}/${parts[0]}/${parts[2]}") else File(boards, parts.last())
        when {
            file.isFile -> send(exchange, 200, file.readBytes())
            parts[0] == "originals" -> send(exchange, 403, "<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>".toByteArray())
            file.isDirectory && refusedPageFetches > 0 -> send(exchange, 503, "busy".toByteArray()).also { refusedPageFetches-- }
            file.isDirectory -> send(exchange, 200, page(file))
            else -> send(exchange, 404, "not found".toByteArray())
        }
    }

    private fun page(board: File): ByteArray {
        val name = File(board, "name.txt").takeIf { it.isFile }?.readText()
        val base = "https://localhost:${server.address.port}"
        val pins = File(board, "236x").list()!!.sorted().joinToString("\n") { "<img src=\"$base/236x/${board.name}/$it\" alt=\"pin\">" }
        return ("<html><head><title>board</title>" + (name?.let { "<meta property=\"twitter:title\" content=\"$it\">" } ?: "") +
            "</head><body><div class=\"vbI XiG\">\n$pins\n</div></body></html>").toByteArray()
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
