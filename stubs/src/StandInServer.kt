// Stand-in for the catalogue's feed and download server: the server.
// Serves on 127.0.0.1 the signed feeds and the packages that FeedBuilder makes from stubs/catalogue:
//   GET /feeds/v1/<name>.feed          a feed of the description (main, included, main-arm, extra)
//   GET /feeds/v1/users/<id>.feed      the per-user feed (the description's "user" feed)
//   GET /packages/<file>               a package or a patch
//   GET /control/tamper?on=true|false  serves every feed with one byte of its signed content changed, or not
//   GET /control/corrupt?on=true|false serves every package and patch with its last byte changed (its checksum fails), or not
//   the sign-in services of SignInStandIn.kt, the statistics receiver of StatisticsReceiver.kt,
//   a running IDE's local server and a plugin repository (IdeStandIn.kt)
// Start: java -cp <test classpath> stubs.StandInServerKt PORT
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StandInServer(port: Int, builder: FeedBuilder = FeedBuilder()) : AutoCloseable {
    private val catalogue = builder.build()
    @Volatile var tamper = false
    @Volatile var corrupt = false
    val signIn = SignInStandIn()
    val statistics = StatisticsReceiver()
    val ide = IdeStandIn()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        signIn.register(server)
        statistics.register(server)
        ide.register(server)
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/control/tamper") {
            tamper = exchange.requestURI.query?.contains("on=true") == true
            return reply(exchange, 200, "tamper=$tamper\n".toByteArray())
        }
        if (path == "/control/corrupt") {
            corrupt = exchange.requestURI.query?.contains("on=true") == true
            return reply(exchange, 200, "corrupt=$corrupt\n".toByteArray())
        }
        val servedPath = if (path.startsWith("/feeds/v1/users/") && path.endsWith(".feed")) feedPath("user") else path
        val data = catalogue.files[servedPath] ?: return reply(exchange, 404, "Not found: $path\n".toByteArray())
        reply(exchange, 200, when {
            tamper && servedPath.endsWith(".feed") -> tampered(data)
            corrupt && servedPath.startsWith("/packages/") -> data.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 0x01).toByte() }
            else -> data
        })
    }

    /** The signed feed with one byte of its content (inside the xz data) changed. */
    private fun tampered(data: ByteArray): ByteArray = data.copyOf().also {
        val xzMagic = byteArrayOf(0xFD.toByte(), '7'.code.toByte(), 'z'.code.toByte(), 'X'.code.toByte(), 'Z'.code.toByte(), 0)
        val start = (0..it.size - xzMagic.size).first { i -> xzMagic.indices.all { j -> it[i + j] == xzMagic[j] } }
        it[start + 40] = (it[start + 40].toInt() xor 0x01).toByte()
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8765
    val server = StandInServer(port)
    println("Stand-in server on http://127.0.0.1:${server.port}")
}
