/*
 * Declares the socket lifecycle, host check and URL configuration that a backend connection
 * offers.
 */
package com.selrivia.common.repository.api

interface Api {
    suspend fun initSocket(identifier: String, socketListener: SocketListener, accessToken: String)
    fun closeSocket()
    fun checkHostAvailability(): Boolean
    fun connected()
    fun disconnected()
    suspend fun configure(apiUrl: String, wsUrl: String)
}
