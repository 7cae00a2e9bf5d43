/*
 * Abstraction for announcing the server's port on the network, with outcome callbacks.
 */
package com.tm.replica.service.publisher

interface ServicePublisher {
    fun register(port: Int)
    fun unregister()
    var listener: ServicePublisherListener
}
