/*
 * Callbacks for client connects, disconnects, server startup and server errors.
 */
package com.tm.replica.server

interface WebServerStateListener {
    fun deviceConnected()
    fun deviceDisconnected()
    fun serverStarted()
    fun serverError()
}
