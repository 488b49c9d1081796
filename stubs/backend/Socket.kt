// Backend stand-in (stubs/): the socket.io server of the app's backend (socket.io 1.x through
// netty-socketio). A connection names its user by the query `user_id` and `token` that
// LocalizeDarkActivity sends; each user has a room, and State.emit sends an event to it.
package stubs.backend

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer

class Socket(private val state: State, port: Int) {
    private val server: SocketIOServer

    init {
        val config = Configuration()
        config.hostname = "localhost"
        config.port = port
        config.setAuthorizationListener { data ->
            synchronized(state) { state.socketAllowed(data.getSingleUrlParam("user_id")?.toIntOrNull(), data.getSingleUrlParam("token")) }
        }
        server = SocketIOServer(config)
        server.addConnectListener { client ->
            val id = client.handshakeData.getSingleUrlParam("user_id").toInt()
            client.joinRoom("user:$id")
            synchronized(state) { state.setOnline(id, true) }
        }
        server.addDisconnectListener { client ->
            val id = client.handshakeData.getSingleUrlParam("user_id").toInt()
            synchronized(state) { state.setOnline(id, false) }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop()

    fun emit(userId: Int, event: String, payload: Map<String, Any?>) =
        server.getRoomOperations("user:$userId").sendEvent(event, payload)
}
