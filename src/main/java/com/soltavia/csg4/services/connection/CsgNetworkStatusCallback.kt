/*
 * Forwards Android network changes to the connection controller so it re-checks its decision.
 * Available, lost and unavailable all make the same connectIfNeeded call, which reads Internet
 * availability itself. The injected interface is cast to ConnectionControllerImpl, so the binding
 * must be that class.
 */
package com.soltavia.csg4.services.connection

import com.prireto.sc3.logging.Logger

import android.net.ConnectivityManager
import android.net.Network


import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Passes changes in Internet connection status to [ConnectionControllerImpl]
 */
internal class CsgNetworkStatusCallback : ConnectivityManager.NetworkCallback(), KoinComponent {
    private val connectionController by inject<CsgConnectionController>()

    override fun onAvailable(network: Network) {
        Logger.log(javaClass.simpleName, "Internet connection available")
        (connectionController as ConnectionControllerImpl).connectIfNeeded()
    }

    /**
     * With the Internet gone, the check fails and any live signalling connection is disconnected.
     */
    override fun onLost(network: Network) {
        Logger.log(javaClass.simpleName, "Internet connection lost")
        (connectionController as ConnectionControllerImpl).connectIfNeeded()
    }

    override fun onUnavailable() {
        Logger.log(javaClass.simpleName, "Internet connection unavailable")
        (connectionController as ConnectionControllerImpl).connectIfNeeded()
    }
}
