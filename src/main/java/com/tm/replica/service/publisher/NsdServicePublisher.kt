/*
 * Advertises the app over DNS-SD through Android's NsdManager so clients on the local network can
 * find the server port. register builds the service record and hands it to the system. The result
 * arrives later on registrationListener, which sets isListenerRegistered and reports to the
 * ServicePublisherListener. unregister checks that flag, so it does nothing until registration has
 * succeeded.
 */
package com.tm.replica.service.publisher

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.provider.Settings
import android.util.Log

class NsdServicePublisher(
    private val context: Context
) : ServicePublisher {

    private lateinit var manager: NsdManager
    private var serviceName = ""
    private var isListenerRegistered = false

    /**
     * Must be set before register, since every registration callback except onServiceUnregistered
     * calls it.
     */
    override lateinit var listener: ServicePublisherListener

    override fun register(port: Int) {
        val registration = NsdServiceInfo().apply {
            serviceName = "Replica Cast"
            serviceType = "_replica_android._tcp"
            // The TXT attribute dn uses the Bluetooth name when available, else the model, cut to
            // 25 chars; e.g. a 30-character name keeps its first 25.
            Settings.Secure.getString(context.contentResolver, "bluetooth_name")?.let {
                setAttribute("dn", it.take(25))
            } ?: run {
                setAttribute("dn", Build.MODEL.take(25))
            }
            setAttribute("hw", Build.MODEL.take(25))
            setPort(port)
        }
        manager =
            context.getSystemService(Context.NSD_SERVICE) as NsdManager
        manager.registerService(
            registration,
            NsdManager.PROTOCOL_DNS_SD,
            registrationListener
        )
    }

    override fun unregister() {
        // Also guards the lateinit manager, which is only assigned in register.
        if (!isListenerRegistered) return
        manager.unregisterService(registrationListener)
    }

    private val registrationListener = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(info: NsdServiceInfo) {
            // NSD may rename the service on a name conflict, so the granted name is stored.
            serviceName = info.serviceName
            listener.servicePublished()
            isListenerRegistered = true
            Log.d("NsdServicePublisher", "onServiceRegistered")
        }

        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            listener.serviceError()
            isListenerRegistered = false
            Log.d("NsdServicePublisher", "onRegistrationFailed")
        }

        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
            isListenerRegistered = false
            Log.d("NsdServicePublisher", "onServiceUnregistered")
        }

        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            listener.serviceError()
            Log.d("NsdServicePublisher", "onUnRegistrationFailed")
        }
    }
}
