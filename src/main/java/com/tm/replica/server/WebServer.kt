/*
 * Contract for a server that pushes text to connected peers and reports events.
 */
package com.tm.replica.server

interface WebServer {
    fun start()
    fun stop()
    fun broadcast(text: String?)
    fun getLocalPort(): Int
    var stateListener: WebServerStateListener?
    var messageListener: WebServerMessageListener?
}
