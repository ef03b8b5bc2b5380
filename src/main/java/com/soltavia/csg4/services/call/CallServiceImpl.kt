/*
 * Runs the app's calls from start to end, between the signalling stack, each CallSession and the
 * call screens. Outgoing calls go startCall → makeCall → createOutgoingCallSession →
 * createSession, and incoming ones go onSignallingIncomingCall → handleIncomingCall →
 * createSession. Each session gets onActiveCallStateChange as its state listener: IN_CALL may
 * store the peer key, DISCONNECTING arms a timer, and DISCONNECTED archives the recording, exports
 * metrics and clears currentCall. currentCall and lastSession are the shared state; lastSession is
 * set in createSession before currentCall is assigned, so up-calls during setup still find a
 * session.
 */
package com.soltavia.csg4.services.call

import com.prireto.sc3.logging.Logger

import android.content.Intent
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgCommonValidations
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.call.CsgCallActivity
import com.soltavia.csg4.modules.incoming_call.CsgIncomingCallActivity
import com.soltavia.csg4.services.CsgInCallForegroundService
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.applifecycle.CsgApplicationLifecycle
import com.soltavia.csg4.services.applifecycle.CsgLifeCycleEvent
import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.call.metrics.CsgCallMetricReportExporter
import com.soltavia.csg4.services.call.stats.FedVStats
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.signalling.CsgSignalling
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.services.signalling.SignallingCallback
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.utils.CsgStringProvider
import com.prireto.sc3.MainApplication
import com.prireto.sc3.audio.Opus
import com.prireto.sc3.conversations.ConversationsAgent
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.rtstack.CallSession
import com.prireto.sc3.sstack.SStack
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbCallDao
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import java.io.ByteArrayInputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

class CallServiceImpl : CsgCallService, SignallingCallback, KoinComponent, CoroutineScope {
    private val dispatchers: CsgDispatchers by inject()

    /**
     * Every launch in this class runs on the IO dispatcher under this single parent Job.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + Job()

    private val storageAgent: StorageAgent by inject()
    private val contactRepository = storageAgent.contactRepository
    /**
     * Kept as a field so that every session created in createSession gets the same function
     * reference as its state listener.
     */
    private val callStateListener = ::onActiveCallStateChange
    private val callHelper: CsgCallHelper by inject()
    override val callActivityStarter: CsgCallActivityStarter by inject()
    val contactService: CsgContactService by inject()
    private val signalling: CsgSignalling by inject()
    private val archiver: Archiver by inject()
    private val cryptoService: CsgCryptoService by inject()
    private val conversationsAgent: ConversationsAgent by inject()
    private val commonValidations: CsgCommonValidations by inject()
    private val fedVStats = FedVStats()
    val callFilter = CsgCallFilter()
    private val stringProvider: CsgStringProvider by inject()
    private val mutex = Mutex()
    private val lifeCycleListener = ::onLifecycleEvent

    /**
     * Set by startCall and handleIncomingCall, and cleared at the end of the DISCONNECTED branch;
     * that branch needs it to be non-null.
     */
    override var currentCall: CallImpl? = null
    /** The newest session: the stack may report on its call before it is the current call. */
    private var lastSession: CallSession? = null

    /** The session the stack's call up-calls go to. */
    fun activeSession(): CallSession? = currentCall?.callSession ?: lastSession

    /** The active session if [callId] names its call; an outgoing call's id is 0 until the stack has placed it. */
    fun activeSession(callId: Short): CallSession? = activeSession()?.takeIf { it.callId == callId || it.callId == 0.toShort() }

    /**
     * Runs after the property initializers above, so the injected signalling is resolved here; the
     * cast throws if the bound CsgSignalling is not a SignallingImpl.
     */
    init {
        // Handles callbacks
        (signalling as SignallingImpl).callback = this

        // Handles lifecycle changes on call activity
        CsgApplicationLifecycle.addLifeCycleListener(lifeCycleListener)
    }

    override fun hasActiveCall(): Boolean {
        return currentCall != null
    }

    override fun initialize() {
        // The database cleanup is launched in the background, so the stopService call below does
        // not wait for it.
        this.launch {
            // Calls still marked as in progress are left over from a previous run
            val staleCalls = (callHelper.conversationItemRepository as ConversationItemRepositoryImpl).callDao
                .queryBuilder()
                .where(DbCallDao.Properties.DisconnectCause.eq(CsgDisconnectCause.IN_CALL.code))
                .build()
                .list()
            for (staleCall in staleCalls) {
                // Rows still marked IN_CALL at startup are rewritten as ERROR, so no call appears
                // to be in progress.
                staleCall.disconnectCause = CsgDisconnectCause.ERROR.code
                callHelper.conversationItemRepository.update(staleCall)
            }
        }
        callHelper.context.stopService(Intent(callHelper.context, CsgInCallForegroundService::class.java))
    }

    private fun onLifecycleEvent(event: CsgLifeCycleEvent) {
        val call = currentCall
        if (call != null) {
            val isCallScreenShown = MainApplication.currentActivity is CsgIncomingCallActivity ||
                MainApplication.currentActivity is CsgCallActivity
            // The call screen is reopened only when the app comes to the foreground during a call
            // and neither the incoming-call nor the call activity is the current one.
            if (event == CsgLifeCycleEvent.APP_FOREGROUNDED && !isCallScreenShown) {
                callActivityStarter.startCallActivity(call)
            }
        }
    }

    private fun onActiveCallStateChange(state: CsgCallState) {
        when (state) {
            CsgCallState.IN_CALL -> {
                currentCall?.callSession?.let { callSession ->
                    val core = cryptoService.getCore()
                    val contact = callSession.contact
                    (core as sCore).ensureLoaded()
                    val currentId = contact.getKey("score")

                    // The peer's public key is saved under "score" when the contact has no such
                    // key yet or the session is not secured, and the conversations agent is told
                    // the key changed.
                    if (currentId?.key == null || !callSession.isSecured) {
                        val peerId: ByteArray = callSession.peerPublicKey

                        val scoreValue = sCore.doGetVersion()
                        contactRepository.saveKey(
                            callSession.contact,
                            "score",
                            scoreValue,
                            peerId
                        )

                        conversationsAgent.onContactKeyChanged(callSession.contact, peerId, callSession.direction)
                    }
                }
            }

            CsgCallState.DISCONNECTING -> {
                // activeSession falls back to lastSession, and the !! throws when there is no
                // session at all. The contact uid passed here is compared with call.address when
                // the timer fires.
                startDisconnectingTimer(activeSession()!!.contact.uid)
            }

            CsgCallState.DISCONNECTED -> {
                // This branch expects currentCall to be set. It stops audio, disconnects and
                // resolves the cause before anything reads the call's disconnect cause further
                // down.
                currentCall!!.callSession.audioController.stopAudio()
                currentCall!!.callSession.disconnect()
                currentCall!!.callSession.resolveDisconnectCause()

                // Archive call recording
                val call = currentCall!!
                val recipientAlias = call.contact.primaryAlias
                val callTime = call.callSession.connectTime
                // Archiving happens only when the archiver is on and both directions captured
                // frames; the !! relies on createSession having created both lists.
                if (archiver.isEnabled() &&
                    archiver.outgoingAudio!!.isNotEmpty() &&
                    archiver.incomingAudio!!.isNotEmpty()
                ) {
                    // The frames of each direction are joined into one flat byte list.
                    val outgoingBytes = ArrayList<Byte>()
                    for (frame in archiver.outgoingAudio!!) {
                        outgoingBytes.addAll(frame.asList())
                    }
                    val incomingBytes = ArrayList<Byte>()
                    for (frame in archiver.incomingAudio!!) {
                        incomingBytes.addAll(frame.asList())
                    }
                    // Pad the shorter recording with encoded silence frames
                    if (outgoingBytes.size != incomingBytes.size) {
                        val difference = Math.abs(outgoingBytes.size - incomingBytes.size)
                        val shorter = if (outgoingBytes.size < incomingBytes.size) outgoingBytes else incomingBytes
                        // Integer division by the 30-byte frame size: with outgoing at 900 bytes
                        // and incoming at 960, the difference of 60 gives 2 silence frames, and
                        // outgoing reaches 960. A difference of 45 adds only 1 frame and leaves
                        // the sizes 15 bytes apart.
                        val frameCount = difference / 30
                        for (index in 0 until frameCount) {
                            val silence = ByteArray(30)
                            // Each pad frame is a 320-sample silent buffer encoded into a fresh
                            // 30-byte array.
                            Opus().encode(ShortArray(320), 320, silence, silence.size)
                            shorter.addAll(silence.asList())
                        }
                    }
                    // Each direction is encrypted on its own through the attachment service, and
                    // each becomes a separate archived entry named from the call's connect time.
                    val outgoingResult = CsgProvider.instance.attachmentService()
                        .encryptStream(ByteArrayInputStream(outgoingBytes.toByteArray()))
                    val incomingResult = CsgProvider.instance.attachmentService()
                        .encryptStream(ByteArrayInputStream(incomingBytes.toByteArray()))
                    // The frame lists are emptied once their bytes have been copied into the
                    // encrypted streams.
                    archiver.outgoingAudio!!.clear()
                    archiver.incomingAudio!!.clear()
                    CsgProvider.instance.conversationsAgent().addArchivedCall(
                        outgoingResult,
                        ArchiverMessageType.CALL_OUTGOING,
                        archiver.buildArchiveName(callTime, ArchiverMessageType.CALL_OUTGOING),
                        recipientAlias,
                        callTime
                    )
                    CsgProvider.instance.conversationsAgent().addArchivedCall(
                        incomingResult,
                        ArchiverMessageType.CALL_INCOMING,
                        archiver.buildArchiveName(callTime, ArchiverMessageType.CALL_INCOMING),
                        recipientAlias,
                        callTime
                    )
                }

                val endedCall = currentCall!!
                // A completed call's metrics go to support when the user allows call stats.
                if (endedCall.disconnectCause == CsgDisconnectCause.SUCCESS && CsgProvider.instance.userDetails().getSetting(CsgUserDetailsKey.CALL_STATS)) CsgCallMetricReportExporter().export(endedCall)
                // The contact listener attached to the call is removed before the call is dropped.
                CsgProvider.instance.contactService().removeContactListener(endedCall.contact.uid, endedCall.contactListener)
                // After this, hasActiveCall returns false and activeSession falls back to
                // lastSession.
                currentCall = null
            }

            else -> {}
        }
    }

    /**
     * After 2 seconds the session is forced to disconnected, but only if the current call still
     * has this address and is still DISCONNECTING; a call that ended by itself or a newer call is
     * left alone.
     */
    private fun startDisconnectingTimer(callAddress: String) {
        launch {
            // Give it a 2 seconds grace delay to disconnect by itself
            delay(2000L)

            currentCall?.let { call ->
                if (call.address == callAddress && call.state == CsgCallState.DISCONNECTING) {
                    call.callSession.markDisconnected()
                }
            }
        }
    }

    suspend fun createOutgoingCallSession(address: String, satStreamId: String?): CallSession? {
        // The session exists, and is lastSession, before the stack is asked to place the call; on
        // failure it is not removed.
        val callSession = createSession(address, CsgCallDirection.OUTGOING)

        // A stream id is appended after '#': address "abc" with stream "s1" dials "abc#s1"; with
        // no stream id the plain address is used.
        val destinationAddress = satStreamId?.let { streamId -> address + '#' + streamId } ?: address

        // Register the outgoing call with the signalling stack
        val signallingImpl = signalling as SignallingImpl
        // A Kotlin assert only checks anything when JVM assertions are enabled.
        assert(signallingImpl.isConnected())
        val userDetails = CsgProvider.instance.userDetails()
        val callId = SStack.startCall(
            signallingImpl.handle,
            destinationAddress,
            SStack.CalleeType.UID,
            userDetails.getUserUid().toByteArray(),
            userDetails.getUserDid().toByteArray(),
            1
        )
        // A call id of zero or less means the stack refused the call: an ERROR call entry is
        // written and null is returned, which startCall turns into its failure message.
        if (callId <= 0) {
            callHelper.createCall(address, false, CsgDisconnectCause.ERROR)

            Logger.log(javaClass.simpleName, "Could not create outgoing call session")
            return null
        }

        callSession.callId = callId
        return callSession
    }

    /**
     * Throws if the address is not a stored contact. Both directions, and any path the stack
     * reports through before currentCall is assigned, reach the session via lastSession.
     */
    suspend fun createSession(address: String, direction: CsgCallDirection): CallSession {
        val peer = contactRepository.findByUid(address)!!
        val callSession = CallSession(
            peer,
            direction,
            fedVStats.createSession()
        )
        callSession.addStateListener(callStateListener)
        lastSession = callSession

        // Fresh capture lists per session, so one call's audio never runs into the next.
        if (archiver.isEnabled()) {
            archiver.outgoingAudio = ArrayList()
            archiver.incomingAudio = ArrayList()
        }

        return callSession
    }

    override suspend fun startCall(address: String, satStreamId: String?, isVideo: Boolean): CsgStartCallResponse {
        // The mutex stops two startCall requests from running their checks and assigning
        // currentCall at the same time.
        mutex.withLock {
            // NB: we don't support video calls
            if (isVideo) {
                throw UnsupportedOperationException("Video not supported")
            }

            // The contact must exist; the !! throws for an unknown uid before any validation.
            val currentContact = contactService.findByUid(address)!!

            // Assess if we can start this call
            val canStartCallStatus = commonValidations.canStartOutgoingCall(currentContact, isVideo)
            if (!canStartCallStatus.canStartCall) {
                return CsgStartCallResponse.Error(canStartCallStatus.error)
            }

            Logger.log(javaClass.simpleName, "Starting call")
            // A failed makeCall sets currentCall to null, overwriting whatever it held before.
            currentCall = makeCall(currentContact, satStreamId)

            return currentCall?.let { call ->
                callActivityStarter.startCallActivity(call)
                CsgStartCallResponse.Success(call)
            } ?: CsgStartCallResponse.Error(stringProvider.getString(R.string.failed_to_start_the_call))
        }
    }

    private suspend fun makeCall(contact: CsgContact, satStreamId: String?): CallImpl? =
        withContext(dispatchers.io) {
            // Wraps the session in a CallImpl only when the stack gave it a call id.
            createOutgoingCallSession(contact.uid, satStreamId)?.let { callSession ->
                CallImpl(
                    contact,
                    callSession,
                )
            }
        }

    override fun onSignallingIncomingCall(
        callId: Short,
        callee: String,
        serviceId: Int,
        flags: Byte,
        addrSrc: ByteArray,
    ) {
        // Announcements for a callee with no known contact are dropped without any record.
        val currentContact = contactService.findByUid(callee) ?: return

        // The work is launched so that the signalling up-call returns at once.
        this.launch { handleIncomingCall(callee, callId, currentContact) }
    }

    /**
     * Takes a call the signalling stack announces from [callee], unless another call (app or GSM)
     * is going on: then it is recorded as a missed BUSY call.
     */
    suspend fun handleIncomingCall(callee: String, callId: Short, currentContact: CsgContact) {
        if (!callHelper.startCall(currentContact)) return

        val callSession = createSession(callee, CsgCallDirection.INCOMING)
        callSession.callId = callId

        // The call screen is started inside also, that is, before currentCall holds the new call.
        currentCall = CallImpl(
            currentContact,
            callSession
        ).also { callActivityStarter.startCallActivity(it) }
    }
}
