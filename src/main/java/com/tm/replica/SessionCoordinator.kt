/*
 * Coordinates the session lifecycle: the web server is started first, and once it reports it has
 * started, the service is published on the server's local port so a device can find it. When a
 * device connects, publishing is withdrawn; when it disconnects, the service is registered again.
 * Each state change is mirrored to the SessionView.
 */
package com.tm.replica

import com.tm.replica.server.WebServer
import com.tm.replica.server.WebServerStateListener
import com.tm.replica.service.publisher.ServicePublisher
import com.tm.replica.service.publisher.ServicePublisherListener

class SessionCoordinator(private val view: SessionView,
                         private var server: WebServer,
                         private var publisher: ServicePublisher) : WebServerStateListener, ServicePublisherListener {

    fun start() = server.start()

    /**
     * Unregistering comes before stopping the server, so the service is no longer published while
     * the server shuts down.
     */
    fun stop() {
        publisher.unregister()
        server.stop()
    }

    private fun registerServiceAndWaitForConnection() {
        publisher.register(server.getLocalPort())
    }

    override fun serverStarted() {
        view.showInitializing()
        registerServiceAndWaitForConnection()
    }

    override fun serverError() = view.showError()

    override fun deviceConnected() {
        // Withdraws the published service while a device is connected.
        publisher.unregister()
        view.showDeviceConnected()
    }

    override fun deviceDisconnected() = registerServiceAndWaitForConnection()

    override fun servicePublished() = view.showWaitingForConnection()

    override fun serviceError() = view.showError()
}
