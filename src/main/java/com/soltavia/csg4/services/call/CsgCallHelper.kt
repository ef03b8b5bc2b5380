/*
 * Keeps the app's own calls, the phone's GSM call state and the stored call history in step. When
 * built, it subscribes to GSM state changes, so a GSM call can end the app call or bring Bluetooth
 * audio back afterwards. startCall lets a call go ahead only when neither side is busy; a refused
 * call is stored as a busy, unread incoming call and counted as missed. createCall adds a call
 * item to the contact's conversation, finishCall later finds that item by start timestamp and
 * writes how it ended, and recordIncomingNotification raises the unread and missed-call counts
 * before refreshing notifications.
 */
package com.soltavia.csg4.services.call

import com.prireto.sc3.logging.Logger

import android.content.Context
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.prireto.sc3.bluetooth.BluetoothService
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.rtstack.GSMCallService
import com.prireto.sc3.rtstack.GSMCallState
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.repository.ContactRepository
import com.prireto.sc3.storage.repository.ConversationItemRepository
import com.prireto.sc3.utils.NotificationPoster
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgCallHelper : CoroutineScope, KoinComponent {
    private val dispatchers: CsgDispatchers by inject()
    /**
     * Coroutines launched here run on the default dispatcher under a Job owned by this helper.
     */
    override val coroutineContext: CoroutineContext = dispatchers.default + Job()

    val context: Context by inject()
    val callService: CsgCallService by inject()
    val storageAgent: StorageAgent by inject()
    private val gsmCallService: GSMCallService by inject()
    private val contactRepository : ContactRepository = storageAgent.contactRepository
    val conversationItemRepository: ConversationItemRepository = storageAgent.conversationItemRepository
    private val conversationService: CsgConversationService by inject()
    private val notificationPoster: NotificationPoster by inject()
    private val connectionController: CsgConnectionController by inject()
    private val bluetoothService: BluetoothService by inject()
    private val userDetails: CsgUserDetails by inject()

    private val gsmStateListener = ::onGsmStateChanged
    /**
     * Holds the sound output of the app call that was active when GSM started ringing, so the
     * right audio path can be restored when GSM releases; starts as the internal speaker.
     */
    private var soundOutputType = CsgSoundOutputType.INTERNAL_SPEAKER

    init {
        // Registered at construction, so every GSM state change after that reaches
        // onGsmStateChanged.
        gsmCallService.stateNotifier.listeners.add(Consumer<GSMCallState> { gsmStateListener(it) })
    }

    /**
     * Returns true only for a non-null contact when there is no current app call and GSM is
     * neither IN_CALL nor RINGING. For example, if GSM is RINGING, the call is stored as a BUSY
     * incoming call left unread, a missed call is counted, and the result is false. A null contact
     * only logs and returns false.
     */
    fun startCall(contact: CsgContact?) : Boolean {
        contact?.let { knownContact ->
            val callShouldStart = callService.currentCall == null && (gsmCallService.callState != GSMCallState.IN_CALL && gsmCallService.callState != GSMCallState.RINGING)
            if (!callShouldStart) {
                createCall(knownContact.uid, true, CsgDisconnectCause.BUSY, markAsRead = false)
                recordIncomingNotification(knownContact.uid)
            }
            return callShouldStart
        } ?: run {
            Logger.log(javaClass.simpleName, "Call did not start because the contact does not exist")
            return false
        }
    }

    /**
     * Does nothing unless an app call is current. RINGING saves that call's output, IN_CALL hangs
     * it up, and RELEASED brings Bluetooth back if the saved output was Bluetooth.
     */
    private fun onGsmStateChanged(gsmCallState: GSMCallState) {
        callService.currentCall?.let { call ->
            when (gsmCallState) {
                GSMCallState.RINGING -> {
                    soundOutputType = call.soundOutput
                }
                GSMCallState.RELEASED -> {
                    if (soundOutputType == CsgSoundOutputType.BLUETOOTH) {
                        // Runs in this helper's scope, so the one-second wait does not block the
                        // listener callback.
                        launch {
                            delay(1000)
                            bluetoothService.startBluetooth()
                            bluetoothService.startScoCallback()
                        }
                    }
                }
                GSMCallState.IN_CALL -> {
                    call.hangup()
                }
            }

        }
    }

    /**
     * Throws if no contact has this uid; the item is stamped with the current time and is read
     * unless markAsRead is false.
     */
    fun createCall(contactUid: String, incoming: Boolean, status: CsgDisconnectCause, markAsRead: Boolean = true) : DbCall {
        val contact = contactRepository.findByUid(contactUid)!!
        val conversation = storageAgent.conversationRepository.findByContactId(contact.id)
        val timestamp = Date(System.currentTimeMillis())
        return conversationItemRepository.addCall(conversation, contact, status, timestamp, incoming, markAsRead)
    }

    fun finishCall(call: CsgCall, timestampEnded: Date, isComplete: Boolean) {
        // Throws ClassCastException for any CsgCall that is not a CallImpl.
        call as CallImpl
        val endCause = call.disconnectCause
        // Finds the stored item of type CALL by the call's start time and casts it to DbCall; the
        // cast throws if the lookup finds no matching DbCall.
        val dbCall = conversationItemRepository.findByTimestamp(call.callStartTime, DbConversationItemType.CALL) as DbCall
        dbCall.disconnectCause = endCause.code
        dbCall.timestampEnded = timestampEnded
        dbCall.completed = isComplete
        conversationItemRepository.update(dbCall)
    }

    fun recordIncomingNotification(contactUid: String) {
        val contact = contactRepository.findByUid(contactUid)!!
        val conversation : DbConversation = storageAgent.conversationRepository.findByContactId(contact.id)
        conversationService.updateUnreadCount(conversation)
        // Update notification poster with +1 call
        if (notificationPoster.missedCallCounts.containsKey(contactUid)) {
            notificationPoster.missedCallCounts[contactUid] = notificationPoster.missedCallCounts[contactUid]!! + 1
        } else {
            notificationPoster.missedCallCounts[contactUid] = 1
        }

        // Add notification here
        notificationPoster.updateNotifications()

        // Send notification update
        if (notificationPoster.missedCallCounts.size > 0) {
            notificationPoster.updateNotifications()
        }
    }
}
