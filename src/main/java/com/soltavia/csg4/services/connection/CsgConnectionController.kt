package com.soltavia.csg4.services.connection

import com.soltavia.csg4.services.signalling.CsgConnectionState

/**
 * The signalling connection as its users see it; ConnectionControllerImpl implements it.
 */
interface CsgConnectionController {
    fun isConnected(): Boolean

    fun addConnectionListener(listener: (CsgConnectionState) -> Unit)
}
