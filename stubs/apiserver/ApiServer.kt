/*
 * Stand-in for the app's HTTP API server, which can't be had here: a small local HTTP server
 * (the JDK's HttpServer) on this machine. Each area registers its routes (see Routes.kt); the
 * routes hold their data in memory and change it as calls ask. Replies are the API's envelope
 * {"o": code, "m": message, "d": data}; a route that returns a ByteArray or File sends it raw.
 */
package apiserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class ApiCall(val path: String, val params: Map<String, String>, val body: ByteArray) {
    fun param(name: String): String = params[name] ?: throw ApiError(2, "missing $name")
}

class ApiError(val code: Int, message: String) : Exception(message)

object ApiServer {
    /** The setting that points the app's API calls at this server. */
    const val BASE_URL_PROPERTY = "hero.api.base"

    private val routes = ConcurrentHashMap<String, (ApiCall) -> Any?>()
    private val gson = Gson()
    private var server: HttpServer? = null

    fun route(path: String, handler: (ApiCall) -> Any?) {
        routes[path] = handler
    }

    /** Starts once on 127.0.0.1 (port 0 picks a free one) and returns the base url. */
    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return baseUrl(it) }
        installRoutes()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty()
            val body = exchange.requestBody.readBytes()
            val form = if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) {
                String(body)
            } else ""
            val params = (query.split('&') + form.split('&')).filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val path = exchange.requestURI.path
            val (status, bytes) = try {
                val handler = routes[path] ?: throw ApiError(404, "no route $path")
                when (val result = handler(ApiCall(path, params, body))) {
                    is ByteArray -> 200 to result
                    is File -> 200 to result.readBytes()
                    else -> 200 to gson.toJson(mapOf("o" to 0, "m" to "ok", "d" to result)).toByteArray()
                }
            } catch (e: ApiError) {
                (if (e.code == 404) 404 else 200) to gson.toJson(mapOf("o" to e.code, "m" to e.message)).toByteArray()
            }
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        server = http
        return baseUrl(http).also { System.setProperty(BASE_URL_PROPERTY, it) }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun baseUrl(http: HttpServer) = "http://127.0.0.1:${http.address.port}"
}
