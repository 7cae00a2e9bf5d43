/*
 * Runs a Java-WebSocket server that passes every incoming message, text or binary, to the message
 * listener and then broadcasts it to all connected clients. Library lifecycle callbacks (open,
 * close, error, start) go to the optional state listener. Both listeners are called null-safely,
 * so events are dropped while none is set. Listeners should be assigned before start, or the
 * serverStarted callback is missed.
 */
package com.tm.replica.server

import android.util.Log
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake

class WebSocketServer (address: InetSocketAddress?) : org.java_websocket.server.WebSocketServer(address), WebServer {
    override var stateListener: WebServerStateListener? = null
    override var messageListener: WebServerMessageListener? = null

    companion object {
        fun buildServer(): WebSocketServer {
            // Fixed port; reuse-address lets a restarted server rebind while the previous socket
            // lingers in TIME_WAIT.
            val address = InetSocketAddress(57609)
            return WebSocketServer(address).apply { isReuseAddr = true }
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        Log.d("WebSocketServer", "onClose")
        stateListener?.deviceDisconnected()
    }

    override fun onError(conn: WebSocket?, ex: Exception?) {
        Log.d("WebSocketServer", "onError")
        Log.d("WebSocketServer", "Exception $ex")
        stateListener?.serverError()
    }

    override fun onMessage(conn: WebSocket?, message: String?) {
        Log.d("WebSocketServer", "onMessage String")
        messageListener?.onMessageReceived(message)
        // Sends to every connection, the sender included.
        broadcast(message)
    }

    override fun onMessage(conn: WebSocket?, message: ByteBuffer?) {
        val strMessage = message?.array()?.let { String(it, Charsets.UTF_8) }
        messageListener?.onMessageReceived(strMessage)
        broadcast(message)
        Log.d("WebSocketServer", "onMessage ByteBuffer $strMessage")
    }

    override fun onStart() {
        Log.d("WebSocketServer", "onStart")
        Log.d("WebSocketServer", "with address $address")
        stateListener?.serverStarted()
    }

    override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
        Log.d("WebSocketServer", "onOpen")
        stateListener?.deviceConnected()
    }

    override fun getLocalPort(): Int {
        return port
    }
}
