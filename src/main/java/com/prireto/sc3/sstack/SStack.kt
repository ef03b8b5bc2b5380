/*
 * Bridges a native signalling library to the Kotlin services. The object loads the library on
 * first use, wraps its external functions, and exposes static on* functions for the native side to
 * call back into. initialize creates a stack handle with doInit, registers the native callbacks,
 * and pushes client metadata and call timeouts; registerListener then maps that handle to a
 * listener. Most callbacks look up the listener for their handle under the listeners lock, cast it
 * to SignallingImpl, and forward data, notifications, connection changes, errors and call events
 * to it or to its CallServiceImpl. Integer codes from native are decoded into the enums here, and
 * unmatched values fall back to UNKNOWN.
 */
package com.prireto.sc3.sstack


import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.application.CsgDeviceNotification
import com.soltavia.csg4.services.call.CallServiceImpl
import com.soltavia.csg4.services.contact.ContactServiceImpl
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.prireto.sc3.identifiers.ContactUid
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.logging.records.calling.CallEndedRecord
import com.prireto.sc3.logging.records.calling.IncomingCallNotificationRecord
import com.prireto.sc3.logging.records.connectivity.SStackErrorRecord
import kotlinx.coroutines.runBlocking
import com.prireto.sc3.webservices.NetworkFunctions
import com.prireto.sc3.webservices.messaging.structs.MessageNotification

import java.util.concurrent.TimeUnit

/**
 * A singleton whose only Kotlin-side state is listeners; each native handle (a Long) is passed
 * explicitly, so different stacks are told apart by their key in that map.
 */
@Suppress("KotlinJniMissingFunction", "FunctionName")
object SStack {
    private const val TAG = "SStack"

    /**
     * Mirrors the integer states from doGetConnectionState and onConnectionChange; UNKNOWN uses
     * Int.MAX_VALUE, outside the 0..2 range of the real states.
     */
    enum class ConnectionState(val value: Int) {
        DISCONNECTED(0),
        CONNECTING(1),
        CONNECTED(2),
        UNKNOWN(Int.MAX_VALUE);

        companion object {
            /**
             * Linear search over values(); e.g. 2 maps to CONNECTED, while 7 logs an error and
             * yields UNKNOWN rather than throwing.
             */
            @JvmStatic
            fun fromValue(value: Int): ConnectionState = values().find { it.value == value } ?: run {
                Logger.error(TAG, "Unsupported ConnectionState: $value")
                UNKNOWN
            }

        }
    }

    /**
     * Result codes returned by doPutRawPushData, decoded by putRawPushData through fromValue.
     */
    enum class SSResult(val value: Int) {
        SUCCESS(0),
        ERROR(1),
        PARAM_ERROR(2),
        NOT_CONNECTED(3),
        NOT_CURRENTLY_SUPPORTED(4),
        UNKNOWN(Int.MAX_VALUE);

        companion object {
            @JvmStatic
            fun fromValue(value: Int): SSResult = values().find { it.value == value } ?: run {
                Logger.error(TAG, "Unsupported SSResult: $value")
                UNKNOWN
            }

        }
    }

    /**
     * Only value is read: startCall narrows it to a Byte for doInitiateCall, so UNKNOWN's
     * Int.MAX_VALUE reaches native as -1.
     */
    enum class CalleeType(val value: Int) {
        UID(0),
        ALIAS(1),
        UNKNOWN(Int.MAX_VALUE)
    }

    /**
     * Decoded in onCallDisconnect; e.g. cause 6 becomes ANSWERED_ELSEWHERE, and any code outside
     * 0..11 becomes UNKNOWN with an error logged.
     */
    enum class CallDisconnectCause(val value: Int) {
        BUSY(0),
        CANCELLED(1),
        REJECTED(2),
        UNSUPPORTED_CRYPTO(3),
        UNSUPPORTED_CODECS(4),
        ERROR(5),
        ANSWERED_ELSEWHERE(6),
        END_CALL(7),
        CALLEE_OFFLINE(8),
        LOST_CONNECTION(9),
        CALL_DISCONNECT_TIMEOUT(10),
        CALL_DISCONNECT_NO_ANSWER(11),
        UNKNOWN(Int.MAX_VALUE);

        companion object {
            @JvmStatic
            fun fromValue(value: Int): CallDisconnectCause = values().find { it.value == value } ?: run {
                Logger.error(TAG, "Unsupported CallDisconnectCause: $value")
                UNKNOWN
            }
        }
    }

    /**
     * Decoded in onCallStateChange; codes 0 to 4 run from disconnected to connected.
     */
    enum class CallState(val value: Int) {
        CALL_STATE_DISCONNECTED(0),
        CALL_STATE_INITIATING(1),
        CALL_STATE_INITIATED(2),
        CALL_STATE_ALERTING(3),
        CALL_STATE_CONNECTED(4),
        UNKNOWN(Int.MAX_VALUE);

        companion object {
            @JvmStatic
            fun fromValue(value: Int): CallState = values().find { it.value == value } ?: run {
                Logger.error(TAG, "Unsupported CallState: $value")
                UNKNOWN
            }
        }
    }

    /**
     * Bit flags, except MESSAGING, which is 0 and so cannot be detected by masking; e.g.
     * 0x00000003 holds INCOMING_CALLS and OUTGOING_CALLS together.
     */
    enum class SStackFeatures(val value: Int) {
        MESSAGING(0x00000000),
        INCOMING_CALLS(0x00000001),
        OUTGOING_CALLS(0x00000002),
        MULTI_DEVICE(0x00000004),
        ACTIVE_DIRECTORY(0x00000008),
        VPN(0x00000010),
        MESSAGING_ATTACHMENTS(0x00000020),
        MESSAGING_SECURE_LOCATION_SHARING(0x00000040),
        MESSAGING_GROUP(0x00000080),
        CONFERENCE_CALLS(0x00000100),
        MESSAGING_VIDEO_VOICE_NOTES(0x00000200),
        MESSAGING_INCOMING(0x00000400),
        MESSAGING_OUTGOING(0x00000800),
        IMPORT(0x00001000),
        EXPORT(0x00002000),
        MESSAGING_READ_RECEIPTS(0x00004000),
        MESSAGING_GENERAL_ATTACHMENTS(0x00008000),
        MESSAGING_COPY_AND_FORWARDING(0x00010000),
        PIN_CODE_SCREEN_LOCK(0x00020000),

        UNKNOWN(Int.MAX_VALUE),
    }

    /**
     * Error codes passed to onError. Unlike the other enums, this fromValue maps unmatched codes
     * to UNKNOWN without logging, but onError still logs the raw code.
     */
    enum class SignalStackNotification(val value: Int) {
        ERROR_CONNECT_TIMEOUT(10),
        ERROR_PONG_TIMEOUT(11),

        ERROR_INCORRECT_CONTACT(0x4065),
        ERROR_FIELD_CONTAINS_INVALID_CHARACTERS(0x4066),
        ERROR_INVALID_CALLER_ARRAY_SUPPLIED(0x4067),
        ERROR_INVALID_CALLEE_ARRAY_SUPPLIED(0x4068),
        ERROR_FAILED_PASSWORD_VALIDATION(0x4069),
        ERROR_FAILED_IP_VALIDATION(0x406A),
        ERROR_CONNECTION_PROBLEM(0x406B),
        ERROR_INVALID_CALLEE_DETAILS(0x406C),
        ERROR_NO_ACTIVE_DEVICES_FOR_UID(0x406D),
        ERROR_TID_NOT_FOUND(0x406E),
        ERROR_DEVICE_NOT_FOUND(0x406F),
        ERROR_USER_SUBSCRIPTION_EXPIRED(0x4070),
        ERROR_DEVICE_TOKEN_NOT_SET(0x4071),
        ERROR_DEVICE_AUTH_FAILED(0x4072),
        ERROR_SWITCH_HOSTNAME_NOT_EXIST(0x4073),
        ERROR_USER_NOT_FOUND(0x4074),
        ERROR_FINGERPRINT_MISMATCH(0x4075),
        ERROR_DEVICE_FOR_USER_NOT_PRIMARY(0x4078),
        ERROR_EMAIL_ADDRESS_NOT_VERIFIED(0x407a),
        ERROR_UNKNOWN_VALIDATOR_FOR_FIELD(0x4200),
        ERROR_CALLEE_OFFLINE(0x440F),
        ERROR_REMOTE_WIPE(0x407B),
        ERROR_LICENCE_EXPIRED(0x407C),
        ERROR_CALLER_RESTRICTED(0x407F),
        UNKNOWN(Int.MAX_VALUE);

        companion object {
            @JvmStatic
            fun fromValue(value: Int): SignalStackNotification = SignalStackNotification.values().find { it.value == value } ?: UNKNOWN
        }
    }

    /**
     * Marker type; the callbacks act only on listeners that are SignallingImpl and silently skip
     * any other implementation.
     */
    interface SignallingListener


    /**
     * String tags matched exactly and case-sensitively; e.g. "call/setup" gives CALL_SETUP, while
     * "Call/Setup" gives UNKNOWN with an error logged.
     */
    enum class NotificationType(val value: String) {
        MSG_NEW("msg_new"),
        MSG_STATUS("msg_status"),
        CONTACT_REQUEST("contact_request"),
        CONTACT_RESPONSE("contact_response"),
        CONTACT_UNKNOWN("contact_unknown"),
        CONTACT_BLOCK("contact_block"),
        ERROR_UNSUPPORTED("error_unsupported"),
        KEY_UP("key_up"),
        KEY_DOWN("key_down"),
        CALL_SETUP("call/setup"),
        UNKNOWN("unknown");

        companion object {
            @JvmStatic
            fun fromValue(value: String): NotificationType = values().find { it.value == value } ?: run {
                Logger.error(TAG, "Unsupported NotificationType: $value")
                UNKNOWN
            }
        }
    }

    /**
     * Byte values for the mode argument of doSetPingMode.
     */
    enum class PingMode(val value: Byte) {
        SLOW(0x00),
        FAST(0x01),
    }

    @JvmStatic @Synchronized external fun doInit(uid: String, uidLen: Byte, did: String, didLen: Byte, stack: Long): Long
    @JvmStatic @Synchronized external fun doDisconnect(stack: Long)
    @JvmStatic @Synchronized external fun doConnect(stack: Long, server: String, port: Int): Int
    @JvmStatic @Synchronized external fun doSetTxDataCallback(stack: Long): Byte
    @JvmStatic @Synchronized external fun doPutRxData(stack: Long, payload: ByteArray, idx: Int): Int
    @JvmStatic @Synchronized external fun doOneSecondTick(stack: Long, time: Long)
    @JvmStatic @Synchronized external fun doSetErrorCallback(stack: Long)
    @JvmStatic @Synchronized external fun doSetNotificationCallback(stack: Long)
    @JvmStatic @Synchronized external fun doSetConnectionChangeCallback(stack: Long)
    @JvmStatic @Synchronized external fun doPutRawPushData(stack: Long, json: String, len: Int): Int

    // CALLING FUNCTIONS
    @JvmStatic @Synchronized external fun doProcessIncomingCall(stack: Long, callId: Short, callerUid: ByteArray, callerUidLen: Byte, callerDid: ByteArray, callerDidLen: Byte, calleeType: Int): Boolean
    @JvmStatic @Synchronized external fun doSetCallStateChangeCallback(stack: Long)
    @JvmStatic @Synchronized external fun doSetIncomingCallCallback(stack: Long)
    @JvmStatic @Synchronized external fun doInitiateCall(stack: Long, callee: String, calleeLen: Short, calleeType: Byte, callerUid: ByteArray, callerUidLen: Byte, callerDid: ByteArray, callerDidLen: Byte, callId: Int): Short
    @JvmStatic @Synchronized external fun doAnswerCall(stack: Long, callId: Short): Boolean
    @JvmStatic @Synchronized external fun doEndCall(stack: Long, callId: Short): Boolean
    @JvmStatic @Synchronized external fun doSetCallTimeouts(stack: Long, callCreateTimeout: Int, callRingTimeout: Int, callConnectTimeout: Int)
    @JvmStatic @Synchronized external fun doSetClientLanguage(stack: Long, language: String, languageLen: Byte)
    @JvmStatic @Synchronized external fun doSetClientVersion(stack: Long, version: String, versionLen: Byte)
    @JvmStatic @Synchronized external fun doSetOSVersion(stack: Long, version: String, versionLen: Byte)
    @JvmStatic @Synchronized external fun doSetFingerprint(stack: Long, fingerprint: String, fingerprintLen: Byte)
    @JvmStatic @Synchronized external fun doGetConnectionState(stack: Long): Int

    @JvmStatic @Synchronized external fun doSetCallConnectedCallback(stack: Long)
    @JvmStatic @Synchronized external fun doSetCallDisconnectCallback(stack: Long)
    @JvmStatic @Synchronized external fun doSetDeviceType(stack: Long, type: Byte)
    @JvmStatic @Synchronized external fun doGetEnabledFeatures(stack: Long, features: IntArray): Int
    @JvmStatic @Synchronized external fun doGetEnforcedFeatures(stack: Long, features: IntArray): Int

    @JvmStatic @Synchronized external fun doSetPingMode(stack: Long, interval: Long, mode: Byte)

    /**
     * Runs on first access to SStack, so the library is loaded and initIds is called before any
     * external function is used. If loadLibrary throws, the object's initialization fails.
     */
    init {
        System.loadLibrary("sc3_sstack")
        initIds()
    }

    @JvmStatic
    external fun initIds()

    /**
     * Handle-to-listener registry shared by registerListener and the callbacks. It is a plain
     * HashMap, so every access in this object goes through synchronized(listeners).
     */
    @JvmField
    val listeners: MutableMap<Long, SignallingListener> = HashMap()

    /**
     * A second registration for the same handle replaces the first.
     */
    @JvmStatic
    fun registerListener(stack: Long, listener: SignallingListener) {
        synchronized(listeners) {
            listeners[stack] = listener
        }
    }


    /**
     * len is ignored; the whole array is decoded with the platform default charset.
     */
    @JvmStatic
    fun onSStackDebug(msg: ByteArray, len: Int) {
        Logger.log(TAG, String(msg))
    }

    /**
     * Return code to native: 0 when the data was queued or no SignallingImpl is registered for the
     * handle, and 1 when it was dropped for lack of a connection. The offer is skipped if writer
     * or its queue is null, and its result is not checked.
     */
    @JvmStatic
    fun onTxData(stack: Long, data: ByteArray, len: Int): Byte {
        val listener = synchronized(listeners) { listeners[stack] as? SignallingImpl } ?: return 0
        // drop data if there is no connection....
        if (!listener.connection.isConnected) return 1

        listener.connection.writer?.outgoingQueue?.offer(data)
        return 0
    }

    /**
     * type is not read. The bytes are decoded whole and parsed as a MessageNotification. Because
     * the lookup and delivery sit inside the try, a parse error or an exception from the listener
     * is logged and rethrown wrapped in a RuntimeException.
     */
    @JvmStatic
    fun onNotification(stack: Long, type: Byte, data: ByteArray, len: Int) {
        Logger.log(TAG, "$len  ${String(data)}")
        try {
            val notification = NetworkFunctions.jsonSerializer.fromJson(String(data), MessageNotification::class.java)
            val listener = synchronized(listeners) { listeners[stack] as? SignallingImpl } ?: return
            listener.onNotificationReceived(notification)
        } catch (e: Exception) {
            Logger.error(TAG, "Data: " + String(data))
            throw RuntimeException("JSON Exception", e)
        }
    }

    /**
     * Returns true only when a CallServiceImpl accepted and handled the call. It returns false
     * when there is no listener, when the callback is another type, or when the filter refuses the
     * contact. callerUid and callerAlias must be non-null or !! throws, and callerDid is not read.
     */
    @JvmStatic
    fun onIncomingCall(stack: Long, callId: Short, callerUid: String?, callerAlias: String?,
                       callerDid: String?): Boolean {
        Logger.log(IncomingCallNotificationRecord(callId))
        Logger.log(TAG, "Incoming call: $callerAlias")
        val listener = synchronized(listeners) { listeners[stack] as? SignallingImpl } ?: return false
        Logger.log(SignallingImpl::class.java.simpleName, "Calling onSignallingIncomingCall callback")
        val callService = listener.callback as? CallServiceImpl ?: return false
        Logger.log(callService.javaClass.simpleName, "Signalling incoming call")
        val contactService = callService.contactService as ContactServiceImpl
        // createContact runs before the filter check, so it is also called for callers who are
        // then refused.
        val dbContact = CsgProvider.instance.contactsAgent().createContact(ContactUid(callerUid!!), callerAlias!!)
        val contactSelect = contactService.toContactSelect(dbContact)
        // the call is only taken when the contact may reach us
        if (!callService.callFilter.isAllowed(contactSelect)) return false
        // runBlocking keeps the calling native thread waiting until handleIncomingCall finishes,
        // and the true return comes only after that.
        runBlocking {
            callService.handleIncomingCall(callerUid, callId, contactSelect)
        }
        return true
    }

    /**
     * Codes outside 0..4 arrive as UNKNOWN and are still forwarded; nothing happens when
     * activeSession returns null for callId.
     */
    @JvmStatic
    fun onCallStateChange(stack: Long, callId: Short, callState: Int) {
        Logger.log(TAG, "Call state: ${CallState.fromValue(callState)}")
        val state: CallState = CallState.fromValue(callState)
        val listener = synchronized(listeners) { listeners[stack] as? SignallingImpl } ?: return
        val callService = listener.callback as? CallServiceImpl ?: return
        // The state goes to the session of the call it names, current or about to be.
        callService.activeSession(callId)?.onCallStateChange(callId, state)
    }

    /**
     * connectedListener is passed as doInit's stack argument. Every later setter takes the handle
     * doInit returns, so that call comes first. The string lengths passed are character counts
     * narrowed to Byte.
     */
    @JvmStatic
    fun initialize(uid: String, did: String, osVersion: String, clientVersion: String, clientLanguage: String,
                   fingerprint: String, deviceType: Byte, connectedListener: Long): Long {
        val stack = doInit(uid, uid.length.toByte(), did, did.length.toByte(), connectedListener)
        Logger.log(TAG, "$stack")
        Logger.log(TAG, "uid:${uid}")
        Logger.log(TAG, "did:${did}")

        doSetConnectionChangeCallback(stack)
        doSetErrorCallback(stack)
        doSetTxDataCallback(stack)
        doSetNotificationCallback(stack)
        doSetCallStateChangeCallback(stack)
        doSetIncomingCallCallback(stack)
        doSetCallConnectedCallback(stack)
        doSetCallDisconnectCallback(stack)

        Logger.log(TAG, "$stack - setOSVersion $osVersion - ${osVersion.length.toByte()}")
        doSetOSVersion(stack, osVersion, osVersion.length.toByte())
        Logger.log(TAG, "$stack - setClientVersion $clientVersion - ${clientVersion.length.toByte()}")
        doSetClientVersion(stack, clientVersion, clientVersion.length.toByte())
        Logger.log(TAG, "$stack - setLanguage $clientLanguage - ${clientLanguage.length.toByte()}")
        doSetClientLanguage(stack, clientLanguage, clientLanguage.length.toByte())
        Logger.log(TAG, "$stack - fingerprint $fingerprint - ${fingerprint.length.toByte()}")
        doSetFingerprint(stack, fingerprint, fingerprint.length.toByte())
        Logger.log(TAG, "$stack - setDeviceType:  ${deviceType}")
        doSetDeviceType(stack, deviceType)
        // Timeouts in the order create, ring, connect: 20, 30 and 60.
        doSetCallTimeouts(stack, 20, 30, 60)
        return stack
    }

    /**
     * onConnectionState is nullable, so with no handler set the change is only logged.
     */
    @JvmStatic
    fun onConnectionChange(stack: Long, state: Int) {
        Logger.log(TAG, "$stack - SStack - CState ${ConnectionState.fromValue(state)}")
        val connectionState: ConnectionState = ConnectionState.fromValue(state)
        val listener = synchronized(listeners) { listeners[stack] as? SignallingImpl } ?: return
        Logger.log(listener.javaClass.simpleName, "New signalling state: $connectionState")
        listener.onConnectionState?.invoke(connectionState)
    }

    /**
     * Maps account- and device-level errors to a CsgDeviceNotification; e.g. 0x407B decodes to
     * ERROR_REMOTE_WIPE and then DEVICE_WIPE. Other codes, including the timeouts 10 and 11, are
     * only logged along with the state text.
     */
    @JvmStatic
    fun onError(stack: Long, error: Int, state: String) {
        val error2: SignalStackNotification = SignalStackNotification.fromValue(error)
        Logger.log(SStackErrorRecord(error2, state, error))
        Logger.log(TAG, "SStack - error $state $error")
        val listener = synchronized(listeners) { listeners[stack] as? SignallingImpl } ?: return
        var csta: CsgDeviceNotification? = null
        when (error2) {
            // These nine codes all lead to NEW_DEVICE_SIGNIN.
            SignalStackNotification.ERROR_TID_NOT_FOUND,
            SignalStackNotification.ERROR_FINGERPRINT_MISMATCH,
            SignalStackNotification.ERROR_NO_ACTIVE_DEVICES_FOR_UID,
            SignalStackNotification.ERROR_DEVICE_NOT_FOUND,
            SignalStackNotification.ERROR_DEVICE_TOKEN_NOT_SET,
            SignalStackNotification.ERROR_DEVICE_AUTH_FAILED,
            SignalStackNotification.ERROR_USER_NOT_FOUND,
            SignalStackNotification.ERROR_DEVICE_FOR_USER_NOT_PRIMARY,
            SignalStackNotification.ERROR_EMAIL_ADDRESS_NOT_VERIFIED -> csta = CsgDeviceNotification.NEW_DEVICE_SIGNIN
            SignalStackNotification.ERROR_REMOTE_WIPE -> csta = CsgDeviceNotification.DEVICE_WIPE
            SignalStackNotification.ERROR_LICENCE_EXPIRED -> csta = CsgDeviceNotification.REVOKED_LICENSE
            else -> {}
        }

        // Fires only for the mapped outcomes, and only if onDeviceNotification is set.
        csta?.let { listener.onDeviceNotification?.invoke(it) }
    }

    /**
     * Gives native code epoch milliseconds, whereas oneSecondTick passes seconds; stack is not
     * read.
     */
    @JvmStatic
    fun onGetCurrentTime(stack: Long): Long {
        return System.currentTimeMillis()
    }

    /**
     * Passes the current epoch time in whole seconds to doOneSecondTick.
     */
    @JvmStatic
    fun oneSecondTick(stack: Long) {
        doOneSecondTick(stack, currentTimeSeconds())
    }

    /**
     * Leaves the listeners entry for this handle in place.
     */
    @JvmStatic
    fun disconnect(stack: Long) {
        Logger.log(TAG, "disconnecting: " + stack)
        doDisconnect(stack)
    }

    /**
     * Truncates rather than rounds; e.g. 12,999 ms gives 12.
     */
    @JvmStatic
    fun currentTimeSeconds(): Long {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
    }


    @JvmStatic
    fun getConnectionState(stack: Long): ConnectionState {
        return ConnectionState.fromValue(doGetConnectionState(stack))
    }

    /**
     * Passes data.length, the UTF-16 character count, as len; unmatched result codes become
     * UNKNOWN.
     */
    @JvmStatic
    fun putRawPushData(stack: Long, data: String): SSResult {
        return SSResult.fromValue(doPutRawPushData(stack, data, data.length))
    }

    /**
     * Returns doInitiateCall's Short unchanged. calleeId's length is narrowed to Short, the byte
     * array sizes to Byte, and calleeType to its Byte value.
     */
    @JvmStatic
    fun startCall(stack: Long, calleeId: String, calleeType: CalleeType, callerUid: ByteArray, callerDid: ByteArray,
                  callId: Int): Short {
        return doInitiateCall(stack, calleeId, calleeId.length.toShort(), calleeType.value.toByte(),
                callerUid, callerUid.size.toByte(), callerDid, callerDid.size.toByte(), callId)
    }

    /**
     * calleeType goes through as a raw Int rather than a CalleeType, and the array sizes are
     * narrowed to Byte.
     */
    @JvmStatic
    fun processIncomingCall(stack: Long, callId: Short, callerUid: ByteArray, callerDid: ByteArray, calleeType: Int): Boolean {
        return doProcessIncomingCall(stack, callId, callerUid, callerUid.size.toByte(), callerDid,
                callerDid.size.toByte(), calleeType)
    }

    /**
     * Returns silently when the handle has no SignallingImpl or its callback is not a
     * CallServiceImpl.
     */
    @JvmStatic
    fun onCallConnected(stack: Long, callId: Short, calleeExchange: Byte, flags: Byte, caps: Int, lKey: Long,
                        keyLen: Byte, key: ByteArray, mSession: Int, rtpBindV4: Boolean, rtpPort: Int,
                        rtpIp: ByteArray) {
        val listener = synchronized(listeners) { listeners[stack] as? SignallingImpl } ?: return
        val callService = listener.callback as? CallServiceImpl ?: return
        Logger.log(callService.javaClass.simpleName, "Signalling call connected")
        // callId picks the session; calleeExchange, caps and keyLen are not forwarded. The session
        // gets the key array as is.
        callService.activeSession(callId)?.onCallConnected(flags, lKey, key, mSession, rtpBindV4, rtpPort, rtpIp)
    }

    /**
     * The CallEndedRecord is logged before any lookup, so the end is recorded even when no session
     * receives it; errorType passes through undecoded.
     */
    @JvmStatic
    fun onCallDisconnect(stack: Long, callId: Short, cause: Int, errorType: Int, reason: String) {
        val disconnectCause: CallDisconnectCause = CallDisconnectCause.fromValue(cause)
        Logger.log(CallEndedRecord(callId, disconnectCause))
        Logger.log(TAG, "Call disconnected - Error code: $errorType, Cause: $disconnectCause\n reason: $reason")
        val listener = synchronized(listeners) { listeners[stack] as? SignallingImpl } ?: return
        val callService = listener.callback as? CallServiceImpl ?: return
        Logger.log(callService.javaClass.simpleName, "Signalling call disconnect")
        // The session of the call callId names is told, current or about to be; another call's
        // end (one stored BUSY) leaves the call in progress.
        callService.activeSession(callId)?.onCallDisconnect(disconnectCause, errorType)
    }

}
