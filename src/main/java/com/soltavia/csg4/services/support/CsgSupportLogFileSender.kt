/*
 * Sends a log file, optionally preceded by a text message, into the conversation with the support
 * contact. The File overload turns the file into a Uri and delegates to the Uri overload. That
 * overload runs on the io dispatcher, resolves the support contact and its conversation, then
 * hands a text request and an attachment request to the messaging service.
 */
package com.soltavia.csg4.services.support

import android.content.Context
import android.net.Uri
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import java.io.File
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSupportLogFileSender : KoinComponent {

    private val dispatchers by inject<CsgDispatchers>()
    private val contactService by inject<CsgContactService>()
    private val conversationService by inject<CsgConversationService>()
    private val messagingService by inject<CsgMessagingService>()
    private val sendRequestFactory by inject<CsgSendRequestFactory>()
    private val fileOperations by inject<CsgFileOperations>()
    private val supportContactRepository by inject<CsgSupportContactRepository>()
    private val context by inject<Context>()

    /**
     * Text defaults to null here, so only the attachment is sent.
     */
    suspend fun sendLogFile(file: File, text: String? = null) : Boolean {
        val uri = fileOperations.getUriForFile(file)
        return sendLogFile(uri, text)
    }

    suspend fun sendLogFile(uri: Uri, text: String?) : Boolean = withContext(dispatchers.io) {
        // The support contact named by the resources is saved on first use.
        if (supportContactRepository.getSupportContact() == null) supportContactRepository.saveSupportContact(
            CsgSupportContact(context.getString(R.string.support_contact_uid), context.getString(R.string.support_contact_name)))
        // The contact is read back because saving returns nothing; if it is still null, the call
        // returns false and nothing is sent.
        val supportContact = supportContactRepository.getSupportContact()
            ?: return@withContext false
        val contact = contactService.findByUid(supportContact.uid)
        // The contact service must find the uid the repository stored, or the non-null assertion
        // throws.
        val conversation = conversationService.getConversation(contact!!.id)

        // Send a text message, if there is any
        if (text != null) {
            val textSendRequest = sendRequestFactory.createTextRequest(text, conversation.id)
            messagingService.send(textSendRequest)
        }

        // Send file
        val resourceId = "generic"
        val attachmentSendRequest = sendRequestFactory.createAttachmentRequest(resourceId, uri, conversation.id)
        messagingService.send(attachmentSendRequest)

        // True only reports that send was called; what send returns is not checked.
        return@withContext true
    }

}
