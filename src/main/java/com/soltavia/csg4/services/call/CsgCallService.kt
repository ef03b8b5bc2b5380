/*
 * Gives the current call, the screen starter, and a suspending call start that yields a
 * CsgStartCallResponse.
 */
package com.soltavia.csg4.services.call

interface CsgCallService {
    val currentCall: CsgCall?
    val callActivityStarter: CsgCallActivityStarter

    fun hasActiveCall(): Boolean
    fun initialize()
    suspend fun startCall(address: String, satStreamId: String?, isVideo: Boolean): CsgStartCallResponse
}
