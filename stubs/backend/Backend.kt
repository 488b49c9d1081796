// Backend stand-in (stubs/): the app's backend, which can't be had, run in-process on localhost.
// One HTTP port serves the REST API (api/, Routes.kt), the uploaded files (kidzoon/..., Files.kt)
// and the GIF search (tenor/v1/search); a second port runs the socket.io server (Socket.kt).
// Tests: `val backend = Backend.start()`, then Constants.SERVER_URL = backend.serverUrl,
// SOCKET_URL = backend.socketUrl, GIF_URL = backend.gifUrl; seed and read backend.state; stop().
// Alone: main() serves on 8080 (HTTP) and 8081 (socket) and prints each OTP it sends.
package stubs.backend

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Backend private constructor(val state: State, val files: Files, private val http: HttpServer,
                                  private val socket: Socket, socketPort: Int, private val executor: ExecutorService) {
    val serverUrl = "http://localhost:${http.address.port}/"
    val socketUrl = "http://localhost:$socketPort"
    val gifUrl = serverUrl + "tenor/v1/"
    private val routes = Routes(state)
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    init {
        state.filesBase = serverUrl
        state.emit = socket::emit
        state.pushData = routes::push
        http.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
        socket.stop()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = URLDecoder.decode(ex.requestURI.rawPath, "UTF-8")
            val method = ex.requestMethod
            val params = parse(ex.requestURI.rawQuery)
            when {
                path.startsWith("/api/") -> api(ex, method, path.removePrefix("/api/"), params)
                // Tenor v1 search requires an API key; here any key parameter is ignored, and the
                // results come only from the few GIFs that Files draws, filtered by tags that
                // start with each word of q.
                path == "/tenor/v1/search" -> send(ex, 200, "application/json; charset=utf-8", gson.toJson(files.search(
                    serverUrl, params["q"]?.first() ?: "", params["limit"]?.first()?.toIntOrNull() ?: 20,
                    params["pos"]?.first()?.toIntOrNull() ?: 0)).toByteArray())
                // Any PUT outside /api/ stores the body under its path without checking the
                // request's AWS signature or the bucket, unlike S3, which rejects requests that
                // are not signed with valid credentials.
                method == "PUT" -> {
                    ex.responseHeaders.add("ETag", "\"" + files.put(path.trimStart('/'), ex.requestBody.readBytes()) + "\"")
                    send(ex, 200, "text/plain", ByteArray(0))
                }
                method == "GET" || method == "HEAD" -> files.get(path.trimStart('/'))
                    ?.let { send(ex, 200, files.contentType(path), it) } ?: send(ex, 404, "text/plain", "Not found".toByteArray())
                else -> send(ex, 405, "text/plain", ByteArray(0))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun api(ex: HttpExchange, method: String, path: String, query: Map<String, List<String>>) {
        val found = routes.find(method, path)
            ?: return send(ex, 404, "application/json", gson.toJson(obj("message" to "Not found")).toByteArray())
        val form = if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true)
            parse(String(ex.requestBody.readBytes())) else emptyMap()
        val call = Call(found.second, query + form, ex.requestHeaders, state)
        val (code, body) = synchronized(state) {
            try {
                if (found.first.auth) call.me
                200 to obj("data" to (found.first.handle(call) ?: emptyMap<String, Any>()), "message" to call.text("Success", "تم بنجاح"))
            } catch (e: ApiError) {
                val message = call.text(e.en, e.ar)
                e.code to if (e.code == 422) obj("errors" to mapOf(e.field to listOf(message)), "message" to message)
                else obj("message" to message)
            }
        }
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).toByteArray())
    }

    private fun parse(text: String?): Map<String, List<String>> = text.orEmpty().split("&").filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        .groupBy({ it.first }, { it.second })

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(code, -1)
        else {
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    companion object {
        /** Starts the backend on localhost; port 0 takes a free port. */
        @JvmStatic
        fun start(httpPort: Int = 0, socketPort: Int = 0): Backend {
            val state = State()
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0)
            val executor = Executors.newCachedThreadPool()
            http.executor = executor
            val sPort = if (socketPort != 0) socketPort else ServerSocket(0).use { it.localPort }
            val socket = Socket(state, sPort)
            val backend = Backend(state, Files(), http, socket, sPort, executor)
            socket.start()
            http.start()
            return backend
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start(8080, 8081)
            backend.state.onOtp = { println("OTP for ${it.dialCode} ${it.mobile}: ${it.code}") }
            println("Backend stand-in running")
            println("  REST API    ${backend.serverUrl}api/   (kidzoon.server=${backend.serverUrl})")
            println("  files       ${backend.serverUrl}kidzoon/<folder><name>   (PUT to upload, GET to read)")
            println("  GIF search  ${backend.gifUrl}search?q=&limit=&pos=   (kidzoon.gif=${backend.gifUrl})")
            println("  socket.io   ${backend.socketUrl}   (kidzoon.socket=${backend.socketUrl})")
        }
    }
}
