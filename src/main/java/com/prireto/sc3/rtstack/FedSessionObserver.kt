/*
 * Receives callbacks from the rtstack session and forwards them to a listener, which most
 * callbacks cast to SecureRTSessionController. A state change is logged with the controller's
 * session id, host and port, mapped onto the controller's state and passed to the controller's own
 * listener. Drop and reconnect events go to the event bus through the controller's event handler.
 * Stream data is decrypted and decoded only once the controller is secured, and errors end the
 * session through the bridge. Each callback skips its work when listener is null.
 */
package com.prireto.sc3.rtstack

import com.ralsalix.rtstack.Error
import com.ralsalix.rtstack.SessionObserver
import com.ralsalix.rtstack.SessionState
import com.prireto.sc3.crypto.exceptions.CryptoCoreException
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.eventbus.events.rtstack.OnCallReconnectedEvent
import com.prireto.sc3.eventbus.events.rtstack.OnConnectivityDroppedEvent
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.logging.records.calling.MediaRelayRecord
import com.prireto.sc3.logging.records.calling.MediaRelayStateChangeRecord

class FedSessionObserver () : SessionObserver() {

    /**
     * Assigned by RtStackSessionBridge.connect before the session is created; a listener of
     * another type makes the casts below throw ClassCastException.
     */
    var listener: RtStackSessionBridge.Listener? = null

    override fun onStateChanged(state: SessionState) {
        // A null listener returns before anything is logged or forwarded.
        val controller = (listener ?: return) as SecureRTSessionController
        Logger.log(
            MediaRelayStateChangeRecord(
                state,
                controller.sessionId.toShort(),
                controller.host,
                controller.port
            )
        )
        // Each state below sets the controller's state but CONNECTED_TO_CLIENT, which returns.
        var newState = SecureRTSessionController.State.DISCONNECTED
        // Maps the rtstack session state onto the controller's state
        when (state) {
            SessionState.DISCONNECTED -> {
                newState = SecureRTSessionController.State.DISCONNECTED
                // onSessionEnded fires only if the controller was already ending; otherwise a drop
                // to DISCONNECTED is just reported.
                if (controller.disconnecting) {
                    controller.close()
                }
            }
            SessionState.CONNECTING -> newState = SecureRTSessionController.State.CONNECTING
            SessionState.CONNECTED_TO_SERVER -> {
                // Runs on every arrival at CONNECTED_TO_SERVER, including one after a drop, so
                // each arrival schedules a fresh exchange and reports SECURING.
                controller.scheduleKeyExchange()
                newState = SecureRTSessionController.State.SECURING
                // wasConnected is true only after an earlier CONNECTED_TO_CLIENT; e.g. CONNECTING,
                // SERVER, CLIENT, SERVER posts one drop event, on the second SERVER.
                if (controller.wasConnected) {
                    val event = OnConnectivityDroppedEvent()
                    // Posted through the controller's handler instead of onto the bus from this
                    // callback's thread.
                    controller.eventHandler.post { controller.eventBus.post(event) }
                }
            }
            // CONNECTED_TO_CLIENT returns early and is never forwarded to listener; wasConnected is
            // set after the check, so the first connection posts no reconnected event.
            SessionState.CONNECTED_TO_CLIENT -> {
                if (controller.wasConnected) {
                    val event = OnCallReconnectedEvent()
                    controller.eventHandler.post { controller.eventBus.post(event) }
                }
                controller.wasConnected = true
                return
            }
            SessionState.DISCONNECTING -> newState = SecureRTSessionController.State.DISCONNECTING
        }
        // The session id is widened to Long for the controller's listener.
        controller.listener?.onStateChanged(controller.sessionId.toLong(), newState)

    }

    override fun onError(error: Error) {
        val controller = (listener ?: return) as SecureRTSessionController
        Logger.log(MediaRelayRecord(error, controller.host, controller.port))
        controller.bridge?.endSession()

    }


    override fun onControlData(
        index: Int,
        type: Byte,
        data: ByteArray
    ) {
        // Needs no cast, so any Listener receives control data.
        listener?.onControlData(
            index,
            type,
            data
        )
    }

    override fun onStreamData(
        index: Int,
        data: ByteArray
    ) {
        val controller = (listener ?: return) as SecureRTSessionController
        // Stream data that arrives before the controller is secured is dropped.
        if (controller.secured) {
            // Decrypt and decode incoming stream data; any crypto failure is reported to the controller
            try {
                val core = controller.cryptoCore as sCore
                // The whole payload is passed with its length as a single-element array, along
                // with the stream index.
                val decrypted = core.decrypt(controller.sessionId, data, intArrayOf(data.size), index)
                val decoded = controller.codec.decoder.decode(decrypted)
                controller.rxListener.onReceive(decoded, index)
            } catch (e: CryptoCoreException) {
                // Only crypto failures end the session; an exception from the decoder or
                // rxListener propagates.
                controller.bridge?.endSession()
            }
        }
    }

    override fun onTxData(data: ByteArray): Boolean {
        listener?.let { (it as BaseRTSessionController).send(data) }
        // Returns false whether or not a listener sent the data.
        return false
    }

}
