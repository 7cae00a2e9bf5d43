/*
 * Screens the session shows as the server and publishing progress.
 */
package com.tm.replica

interface SessionView {
    fun showInitializing()

    fun showWaitingForConnection()

    fun showDeviceConnected()

    fun showError()
}
