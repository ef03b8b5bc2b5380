/*
 * Wraps one CallSession for the rest of the app. Building an instance runs a call's start-up steps
 * in order: it writes a history row and keeps its timestamp, follows contact updates, listens to
 * session states, starts the in-call foreground service, takes the Wi-Fi lock and shows the
 * banner. On DISCONNECTED it finishes the history row, reports an incoming call that never
 * connected, stops the service and releases the lock. State, timing, cause and audio requests go
 * straight to the session and its audioController.
 */
package com.soltavia.csg4.services.call

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.soltavia.csg4.modules.call.CsgCallBanner
import com.soltavia.csg4.services.CsgInCallForegroundService
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.utils.CsgWifiLockController
import com.prireto.sc3.rtstack.CallSession
import com.prireto.sc3.rtstack.DialPadObserver
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Date

/**
 * A call over the signalling stack and the media relay ([CallSession]): writes its history row,
 * keeps the app and Wi-Fi awake while it lasts, shows the banner.
 */
class CallImpl(contact: CsgContact, val callSession: CallSession) : CsgCall, KoinComponent {
    private val context: Context by inject()
    private val callHelper: CsgCallHelper by inject()
    private val callBanner: CsgCallBanner by inject()
    private val wifiLockController: CsgWifiLockController by inject()
    private val contactService: CsgContactService by inject()

    override var contact: CsgContact = contact
        private set
    /** Keeps [contact] current while the call lasts; removed when the call has ended. */
    val contactListener: (CsgContact) -> Unit = { this.contact = it }
    val address: String get() = contact.uid
    /**
     * Read from the session once, when the call is built.
     */
    override val isIncoming = callSession.direction == CsgCallDirection.INCOMING
    /** The time of the call's history row, by which [CsgCallHelper.finishCall] finds it. */
    val callStartTime: Date = callHelper.createCall(contact.uid, isIncoming, CsgDisconnectCause.IN_CALL).timestamp
    override var isAudioMuted = false
        private set
    /**
     * Set on the first IN_CALL and never cleared; finishCall receives it to tell a connected call
     * from one that never connected.
     */
    private var wasConnected = false

    override val state: CsgCallState get() = callSession.state
    override val duration: Long
        get() = if (callSession.connectTime > 0) System.currentTimeMillis() - callSession.connectTime else 0
    override val disconnectCause: CsgDisconnectCause get() = callSession.disconnectCause
    override val soundOutput: CsgSoundOutputType get() = callSession.audioController.getOutputType()

    init {
        contactService.addContactListener(contact.uid, contactListener)
        callSession.addStateListener(::onStateChange)
        ContextCompat.startForegroundService(context, Intent(context, CsgInCallForegroundService::class.java))
        wifiLockController.acquire()
        callBanner.show(this)
    }

    /**
     * Called for every state the session reports; only IN_CALL and DISCONNECTED lead to any
     * action.
     */
    private fun onStateChange(state: CsgCallState) {
        if (state == CsgCallState.IN_CALL) wasConnected = true
        if (state == CsgCallState.DISCONNECTED) {
            callHelper.finishCall(this, Date(), wasConnected)
            // An incoming call that reached DISCONNECTED without ever being IN_CALL.
            if (isIncoming && !wasConnected) callHelper.recordIncomingNotification(contact.uid)
            context.stopService(Intent(context, CsgInCallForegroundService::class.java))
            wifiLockController.release()
        }
    }

    override fun answer() = callSession.answer()

    override fun hangup() = callSession.hangup()

    override fun setAudioMuted(isMuted: Boolean) {
        // isAudioMuted reports this stored flag and is not read back from the controller.
        isAudioMuted = isMuted
        callSession.audioController.setMuted(isMuted)
    }

    override fun setSoundOutput(type: CsgSoundOutputType) = callSession.audioController.setOutputType(type)

    /**
     * The string is turned into a digit by DialPadObserver.parseDtmf before it reaches the
     * controller.
     */
    override fun sendDtmf(dtmfValue: String) = callSession.audioController.sendDigit(DialPadObserver.parseDtmf(dtmfValue))

    override fun addStateListener(listener: (CsgCallState) -> Unit) = callSession.addStateListener(listener)

    override fun removeStateListener(listener: (CsgCallState) -> Unit) = callSession.removeStateListener(listener)
}
