package com.soltavia.csg4.services.signalling

/**
 * Told of the calls the signalling stack raises; SignallingImpl holds it as a nullable callback.
 */
interface SignallingCallback {
    fun onSignallingIncomingCall(callId: Short, callee: String, serviceId: Int, flags: Byte, addrSrc: ByteArray)
}
