package com.prireto.sc3.rtstack

import com.prireto.sc3.audio.AudioRecorderListener
import com.prireto.sc3.audio.CallAudioController
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.eventbus.events.rtstack.OnCallDisconnectedEvent
import com.prireto.sc3.eventbus.events.rtstack.OnCallSecuredEvent
import com.prireto.sc3.eventbus.events.rtstack.OnCallSessionStateChangeEvent
import com.prireto.sc3.profile.UserCryptoDetails
import com.prireto.sc3.rtstack.codec.CodecImpl
import com.prireto.sc3.rtstack.codec.DtmfDecoder
import com.prireto.sc3.rtstack.codec.DtmfEncoder
import com.prireto.sc3.sstack.SStack
import com.prireto.sc3.storage.dao.DbContact
import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.soltavia.csg4.services.call.CsgCallDirection
import com.soltavia.csg4.services.call.CsgCallState
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.call.stats.FedVStatsSession
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.signalling.CsgSignalling
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.services.call.metrics.CsgCallMetricDataCollector
import de.greenrobot.event.EventBus
import java.net.InetAddress
import java.util.UUID
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * One call on the signalling stack: its state follows the stack's call-state, connected and
 * disconnect up-calls (SStack); answer and hang-up go to the stack; the media session, once the
 * relay is known, reports the call secured, and the call is then in progress.
 */
class CallSession(val contact: DbContact, val direction: CsgCallDirection, private val statsSession: FedVStatsSession) :
    AudioRecorderListener, SecureRTSessionController.SecureRTSessionListener, KoinComponent {
    private val signalling: CsgSignalling by inject()
    private val cryptoService: CsgCryptoService by inject()
    private val userCryptoDetails: UserCryptoDetails by inject()
    /** The media session over the relay, once the call is connected. */
    private var rtSession: SecureRTSessionController? = null
    /** Set once the call is secured: captured frames may then be sent. */
    @Volatile private var ready = false
    /** The stream index of the next frame, which the peer decrypts it with. */
    private var streamIndex = 0
    private val eventBus = EventBus.getDefault()
    private val stateDispatcher = CsgSimpleEventDispatcher<CsgCallState>()
    private var signalledCause: SStack.CallDisconnectCause? = null

    var callId: Short = 0
    var state = CsgCallState.UNKNOWN
        private set
    var disconnectCause = CsgDisconnectCause.UNKNOWN
        private set
    /** When the call was connected, in epoch milliseconds; 0 before. */
    var connectTime = 0L
        private set
    /** When the call was disconnected, in epoch milliseconds; 0 before. */
    var endTime = 0L
        private set
    /** Names the call's metrics report. */
    val callUuid: String = UUID.randomUUID().toString()
    var isSecured = false
        private set
    /** The peer's public key, as the switch handed it with the relay set-up. */
    var peerPublicKey = ByteArray(0)
        private set
    internal val audioController = CallAudioController(direction, this, statsSession)

    init {
        eventBus.register(this)
        setState(CsgCallState.CONTACTING)
    }

    fun addStateListener(listener: (CsgCallState) -> Unit) = stateDispatcher.addListener(listener)

    fun removeStateListener(listener: (CsgCallState) -> Unit) = stateDispatcher.removeListener(listener)

    @Synchronized
    private fun setState(newState: CsgCallState) {
        if (state == newState || state == CsgCallState.DISCONNECTED) return
        state = newState
        if (newState == CsgCallState.IN_CALL && connectTime == 0L) connectTime = System.currentTimeMillis()
        if (newState == CsgCallState.DISCONNECTED) endTime = System.currentTimeMillis()
        eventBus.post(OnCallSessionStateChangeEvent(newState))
        stateDispatcher.dispatch(newState)
    }

    fun onCallStateChange(callId: Short, callState: SStack.CallState) {
        when (callState) {
            SStack.CallState.CALL_STATE_INITIATING, SStack.CallState.CALL_STATE_INITIATED -> setState(CsgCallState.CONTACTING)
            SStack.CallState.CALL_STATE_ALERTING -> setState(CsgCallState.RINGING)
            SStack.CallState.CALL_STATE_CONNECTED -> setState(CsgCallState.CONNECTING)
            SStack.CallState.CALL_STATE_DISCONNECTED -> setState(CsgCallState.DISCONNECTING)
            SStack.CallState.UNKNOWN -> {}
        }
    }

    /** The relay is known: the media session is set up and secures the call. */
    fun onCallConnected(flags: Byte, lKey: Long, key: ByteArray, mSession: Int, rtpBindV4: Boolean, rtpPort: Int, rtpIp: ByteArray) {
        peerPublicKey = key
        setState(CsgCallState.SECURING)
        // The media key comes from both identity keys (ours and the peer's) and the key exchange.
        val encoder = DtmfEncoder()
        DialPadObserver.setListener(encoder)
        rtSession = SecureRTSessionController(this, InetAddress.getByAddress(rtpIp).hostAddress, rtpPort, mSession.toLong(), null,
            direction == CsgCallDirection.OUTGOING, cryptoService.getCore(), userCryptoDetails.privateKey, key, audioController, CodecImpl(encoder, DtmfDecoder()))
            .also { statsSession.rtSessionController = it; it.start() }
    }

    /** The media session ended on its own (relay lost): the call ends. */
    override fun onStateChanged(sessionId: Long, state: SecureRTSessionController.State) {
        if (state == SecureRTSessionController.State.DISCONNECTED && this.state == CsgCallState.IN_CALL) {
            signalledCause = SStack.CallDisconnectCause.LOST_CONNECTION
            hangup()
        }
    }

    fun onCallDisconnect(cause: SStack.CallDisconnectCause, errorType: Int) {
        signalledCause = cause
        setState(CsgCallState.DISCONNECTING)
    }

    fun onEvent(event: OnCallSecuredEvent) {
        isSecured = event.secured
        if (event.secured && state == CsgCallState.SECURING) setState(CsgCallState.IN_CALL)
    }

    fun answer() {
        // Connecting first: the relay set-up that answers the answer may come at once.
        setState(CsgCallState.CONNECTING)
        SStack.doAnswerCall((signalling as SignallingImpl).handle, callId)
    }

    fun hangup() {
        SStack.doEndCall((signalling as SignallingImpl).handle, callId)
        if (signalledCause == null) {
            signalledCause = if (state == CsgCallState.IN_CALL) SStack.CallDisconnectCause.END_CALL
            else if (direction == CsgCallDirection.INCOMING) SStack.CallDisconnectCause.REJECTED
            else SStack.CallDisconnectCause.CANCELLED
        }
        setState(CsgCallState.DISCONNECTING)
    }

    fun markDisconnected() = setState(CsgCallState.DISCONNECTED)

    /** The cause the stack reported (its END_CALL is a successful call), else the call's own end. */
    fun resolveDisconnectCause() {
        val cause = signalledCause
        disconnectCause = when {
            cause == null -> CsgDisconnectCause.ERROR
            cause == SStack.CallDisconnectCause.END_CALL -> CsgDisconnectCause.SUCCESS
            cause == SStack.CallDisconnectCause.UNKNOWN -> CsgDisconnectCause.UNKNOWN
            else -> CsgDisconnectCause.valueOf(cause.name)
        }
        eventBus.post(OnCallDisconnectedEvent(disconnectCause))
    }

    @Synchronized fun disconnect() {
        eventBus.unregister(this)
        audioController.stopAudio()
        // The media session ends; once it has, its observer closes the controller.
        rtSession?.apply { disconnecting = true; bridge?.endSession() }
        rtSession = null
    }

    /** Where the call's stats reports go, as its metrics. */
    fun getStatsTransport(): CsgCallMetricDataCollector = statsSession.metricDataCollector

    override fun onReady() {
        ready = true
    }

    /** Encodes a captured frame (three make a packet), encrypts it with its stream index and sends it. */
    @Synchronized override fun onAudioData(audioData: ShortArray) {
        val session = rtSession ?: return
        if (!ready || !session.secured) return
        val payload = session.codec.encoder.encode(audioData) ?: return
        val encrypted = (session.cryptoCore as sCore).encrypt(session.sessionId, payload, intArrayOf(payload.size), streamIndex++)
        session.bridge?.sendStreamData(encrypted)
    }
}
