/*
 * Stand-in for the proxy API server, written from NetService's side: GET /proxy?id=&locale=
 * answers one SOCKS proxy of that locale ("all": any) from proxies.txt as JSON, and 404 for a
 * locale it has none of. It listens on localhost, on the given port or a free one.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ProxyApiServer(port: Int = 0, data: File = File("stubs/host/proxies.txt")) : AutoCloseable {

    private val proxies = data.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.trim().split(Regex("\\s+")) }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/proxy") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val locale = query["locale"]
            val proxy = proxies.filter { locale == "all" || it[1] == locale }.randomOrNull()
            val (status, body) = if (proxy == null) 404 to """{"error":"no proxy for $locale"}"""
            else 200 to """{"id":"${proxy[0]}","address":"${proxy[2]}","port":${proxy[3]},""" +
                    """"username":"${proxy[4]}","password":"${proxy[5]}"}"""
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = ProxyApiServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Proxy API stand-in at ${server.url}")
}
