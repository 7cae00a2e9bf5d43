/*
 * Callback receiving each text message the web server gets from a client.
 */
package com.tm.replica.server

interface WebServerMessageListener {
    fun onMessageReceived(text: String?)
}
