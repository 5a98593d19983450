package com.selrivia.common.repository.api

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.selrivia.common.repository.models.Task
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import timber.log.Timber

/**
 * The CMS socket client. The socket is opened at the socket address with the device identifier as
 * a query parameter and the access token as a bearer token. The server pushes tasks as JSON: one
 * task object or an array of them. A refused handshake (401 or 403) means the device is rejected.
 */
class ApiImpl : Api {
    private val _client = OkHttpClient.Builder()
        .pingInterval(PING_INTERVAL_S, TimeUnit.SECONDS)
        .build()
    private var _apiUrl = ""
    private var _wsUrl = ""
    private var _identifier = ""
    private var _accessToken = ""
    private var _listener: SocketListener? = null
    private var _socket: WebSocket? = null

    override suspend fun configure(apiUrl: String, wsUrl: String) {
        _apiUrl = apiUrl
        _wsUrl = wsUrl
    }

    override suspend fun initSocket(identifier: String, socketListener: SocketListener, accessToken: String) {
        closeSocket()
        _identifier = identifier
        _accessToken = accessToken
        _listener = socketListener
        openSocket()
    }

    @Synchronized
    private fun openSocket() {
        val listener = _listener ?: return
        val request = Request.Builder().url(_wsUrl).build()
        val url = request.url.newBuilder().addQueryParameter("identifier", _identifier).build()
        _socket = _client.newWebSocket(
            request.newBuilder().url(url).header("Authorization", "Bearer $_accessToken").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (isCurrent(webSocket)) listener.onOpen()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (!isCurrent(webSocket)) return
                    try {
                        listener.onTasks(parseTasks(text))
                    } catch (e: Exception) {
                        Timber.e("socket message error: $e, $text")
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, null)
                    if (isCurrent(webSocket)) listener.onClosing()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    synchronized(this@ApiImpl) {
                        if (webSocket !== _socket) return
                        _socket = null
                    }
                    if (response?.code == 401 || response?.code == 403) listener.onRejected()
                    else listener.onFailure(t)
                }
            })
    }

    /**
     * Under the lock that openSocket holds, so a callback that comes before newWebSocket has
     * returned still finds its socket the current one.
     */
    @Synchronized
    private fun isCurrent(webSocket: WebSocket) = webSocket === _socket

    @Synchronized
    override fun closeSocket() {
        _listener = null
        _socket?.close(NORMAL_CLOSURE, null)
        _socket = null
    }

    /**
     * Whether the API host accepts a connection.
     */
    override fun checkHostAvailability(): Boolean {
        return try {
            val url = _apiUrl.toHttpUrl()
            Socket().use { it.connect(InetSocketAddress(url.host, url.port), HOST_TIMEOUT_MS) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The network is back: the socket opened before is opened again.
     */
    @Synchronized
    override fun connected() {
        if (_socket == null) openSocket()
    }

    /**
     * The network is gone: the socket is dropped until connected() is called.
     */
    @Synchronized
    override fun disconnected() {
        _socket?.cancel()
        _socket = null
    }

    companion object {
        const val NORMAL_CLOSURE = 1000
        const val PING_INTERVAL_S = 30L
        const val HOST_TIMEOUT_MS = 3000

        fun parseTasks(text: String): List<Task> {
            val json = JsonParser.parseString(text)
            val gson = Gson()
            return if (json.isJsonArray) json.asJsonArray.map { gson.fromJson(it, Task::class.java) }
            else listOf(gson.fromJson(json, Task::class.java))
        }
    }
}
