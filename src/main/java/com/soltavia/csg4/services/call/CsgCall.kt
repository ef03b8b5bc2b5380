package com.soltavia.csg4.services.call

import com.soltavia.csg4.services.contact.CsgContact

/**
 * A call, outgoing or incoming, as the call screens, the banner and the notification see it.
 */
interface CsgCall {
    val contact: CsgContact
    val state: CsgCallState
    val isIncoming: Boolean

    /** Milliseconds since the call was connected, 0 before that. */
    val duration: Long
    val disconnectCause: CsgDisconnectCause
    val soundOutput: CsgSoundOutputType
    val isAudioMuted: Boolean

    fun answer()
    fun hangup()
    fun setAudioMuted(isMuted: Boolean)
    fun setSoundOutput(type: CsgSoundOutputType)
    fun sendDtmf(dtmfValue: String)
    fun addStateListener(listener: (CsgCallState) -> Unit)
    fun removeStateListener(listener: (CsgCallState) -> Unit)
}
