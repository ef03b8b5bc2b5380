/*
 * Picks the icon and builds the summary line shown for a call message, and sends text messages to
 * contacts. getCallSummary uses getStatusText for its label and adds a duration only for calls
 * that actually connected. sendText sends every message to every recipient through the injected
 * storage and messaging services. It then opens the messaging screen when exactly one recipient
 * was given.
 */
package com.soltavia.csg4

import android.content.Context
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import com.prireto.sc3.MainApplication
import com.prireto.sc3.storage.StorageAgent
import java.util.concurrent.TimeUnit
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Dependencies come from Koin's lazy inject(), so Koin must be started before any member that uses
 * them runs.
 */
class CsgConversationOperations : KoinComponent {
    private val storageAgent: StorageAgent by inject()
    private val messagingService: CsgMessagingService by inject()
    private val sendRequestFactory: CsgSendRequestFactory by inject()
    private val navigationIntents: CsgNavigationIntents by inject()

    // Returns the drawable resource id of the icon shown for a call message
    fun getCallIconRes(callMessageDTO: CsgCallMessageDTO): Int {
        val isOutgoing = callMessageDTO.isOutgoing
        // This when has no else branch, so it must cover every CsgDisconnectCause value; a newly
        // added value fails to compile until it is mapped here.
        return when (callMessageDTO.disconnectCause) {
            CsgDisconnectCause.BUSY,
            CsgDisconnectCause.LOST_CONNECTION,
            CsgDisconnectCause.CALL_DISCONNECT_NO_ANSWER,
            CsgDisconnectCause.CALLEE_OFFLINE ->
                R.drawable.csg_call_missed
            CsgDisconnectCause.UNSUPPORTED_CRYPTO,
            CsgDisconnectCause.UNSUPPORTED_CODECS,
            CsgDisconnectCause.UNKNOWN,
            CsgDisconnectCause.FAILED_CALL,
            CsgDisconnectCause.ERROR ->
                R.drawable.csg_call_failed
            // Connected or answered calls show only their direction.
            CsgDisconnectCause.ANSWERED_ELSEWHERE,
            CsgDisconnectCause.IN_CALL,
            CsgDisconnectCause.SUCCESS ->
                if (isOutgoing) R.drawable.csg_call_outgoing else R.drawable.csg_call_incoming
            // A cancelled call counts as failed for the caller and as declined for the callee.
            CsgDisconnectCause.CANCELLED ->
                if (isOutgoing) R.drawable.csg_call_failed else R.drawable.csg_call_declined
            CsgDisconnectCause.REJECTED ->
                if (isOutgoing) R.drawable.csg_call_declined else R.drawable.csg_call_missed
            CsgDisconnectCause.CALL_DISCONNECT_TIMEOUT ->
                if (isOutgoing) R.drawable.csg_call_failed else R.drawable.csg_call_missed
        }
    }

    fun getCallSummary(call: CsgCallMessageDTO): String {
        val statusText = getStatusText(call.disconnectCause)
        // Only SUCCESS and LOST_CONNECTION get a duration appended; every other cause returns the
        // bare label.
        if (call.disconnectCause != CsgDisconnectCause.SUCCESS &&
            call.disconnectCause != CsgDisconnectCause.LOST_CONNECTION
        ) {
            return statusText
        }

        val startTime = call.startTime
        val endTime = call.endTime
        // A duration needs both timestamps and a positive difference; otherwise it is empty, and
        // the result then ends with a trailing space.
        val durationText = if (startTime != null && endTime != null && endTime - startTime > 0L) {
            val duration = endTime - startTime
            // Example: 3,725,000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5,
            // so "01:02:05"; 125,000 ms has zero hours and gives "02:05".
            val hours = TimeUnit.MILLISECONDS.toHours(duration)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60
            val seconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60
            if (hours == 0L) {
                // String.format uses the device's default locale.
                String.format("%02d:%02d", minutes, seconds)
            } else {
                String.format("%02d:%02d:%02d", hours, minutes, seconds)
            }
        } else {
            ""
        }
        return "$statusText $durationText"
    }

    fun getStatusText(status: CsgDisconnectCause): String {
        // Strings resolve against the application context, so no caller context is needed.
        val context = MainApplication.getContext()
        // This when is also exhaustive, so a new disconnect cause needs a label here as well.
        return when (status) {
            CsgDisconnectCause.ERROR,
            CsgDisconnectCause.FAILED_CALL,
            CsgDisconnectCause.UNKNOWN -> context.getString(R.string.call_error)
            CsgDisconnectCause.SUCCESS -> context.getString(R.string.successful_call)
            CsgDisconnectCause.CANCELLED -> context.getString(R.string.call_canceled)
            CsgDisconnectCause.REJECTED -> context.getString(R.string.call_rejected)
            CsgDisconnectCause.BUSY -> context.getString(R.string.call_busy)
            CsgDisconnectCause.LOST_CONNECTION -> context.getString(R.string.lost_connection)
            CsgDisconnectCause.CALLEE_OFFLINE -> context.getString(R.string.contact_unavailable)
            CsgDisconnectCause.CALL_DISCONNECT_NO_ANSWER -> context.getString(R.string.no_answer)
            CsgDisconnectCause.CALL_DISCONNECT_TIMEOUT -> context.getString(R.string.missed_call)
            CsgDisconnectCause.UNSUPPORTED_CODECS -> context.getString(R.string.unsupported_codec)
            CsgDisconnectCause.UNSUPPORTED_CRYPTO -> context.getString(R.string.unsupported_crypto)
            CsgDisconnectCause.ANSWERED_ELSEWHERE -> context.getString(R.string.answered_elsewhere)
            CsgDisconnectCause.IN_CALL -> context.getString(R.string.in_call)
        }
    }

    suspend fun sendText(
        messageTexts: List<String>,
        uidList: List<CharSequence>,
        context: Context
    ) {
        // Recipients form the outer loop, so all messages go to one contact before the next
        // contact gets any.
        for (uid in uidList) {
            for (messageText in messageTexts) {
                // Every uid must already have a stored contact; a null result throws here and
                // stops all remaining sends.
                val contact = storageAgent.contactRepository.findByUid(uid.toString())!!
                val conversation = storageAgent.conversationRepository.findByContactId(contact.id)
                messagingService.send(
                    sendRequestFactory.createTextRequest(
                        text = messageText,
                        conversationId = conversation.id
                    )
                )
            }
        }

        // Navigation happens only for a single recipient, after all sends have finished.
        if (uidList.size == 1) {
            // This lookup goes through CsgProvider's contact service, not storageAgent; if it
            // finds nothing, the method returns without navigating.
            val contact = CsgProvider.instance.contactService().findByUid(uidList[0].toString())
            contact ?: return

            // The activity starts from the caller's context, so that context must be able to start
            // activities.
            context.startActivity(navigationIntents.createMessagingIntent(contact.id, context))
        }
    }
}
