/*
 * Turns server deliveries into stored conversation items and drives the resending of items that
 * wait for a contact key. onIncomingMessage decodes the Base64 content. For a key exchange it
 * stores the received key; for other content it decrypts with the stored contact key through the
 * crypto service's worker. It then inserts the item, announces it, updates the unread count and
 * triggers downloads, notifications or resending. Both a received key exchange and
 * onContactKeyChanged end in sendPending, which hands every PENDING_KX item of the contact's
 * conversation to the messaging bridge again. Archived call recordings are stored and sent in the
 * conversation the archiver has selected.
 */
package com.prireto.sc3.conversations

import android.util.Base64
import com.google.gson.Gson
import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.conversations.requests.SendCciGatewayRequest
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.groups.GroupManagerImpl
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.utils.NotificationPoster
import com.prireto.sc3.webservices.messaging.MessagingAPI
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDto
import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgAttachmentDataResult
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.CsgMessagingServiceBridge
import com.soltavia.csg4.services.messaging.CsgMessagingServiceImpl
import com.soltavia.csg4.services.messaging.loader.insertItem
import com.soltavia.csg4.services.messaging.loader.itemsInStatus
import java.io.File
import java.util.Date
import java.util.UUID
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Stores what arrives for the conversations (messages, attachments, key exchanges, archived
 * calls) and hands requests to the send controller.
 */
class ConversationsAgent : KoinComponent {
    private val storageAgent: StorageAgent by inject()
    private val sendController: CsgSendController by inject()
    private val conversationService: CsgConversationService by inject()
    private val messagingService: CsgMessagingService by inject()
    private val attachmentService: CsgAttachmentService by inject()
    private val notificationPoster: NotificationPoster by inject()
    private val gson = Gson()

    /**
     * This only forwards; the controller tracks the job by the request's requestId.
     */
    fun sendRequest(request: GatewayRequest) = sendController.sendGatewayRequest(request)

    fun createConversation(contact: DbContact) = conversationService.getConversation(contact.id)

    /**
     * The contact's key changed (exchanged in a call): what waited for a key is sent now.
     */
    fun onContactKeyChanged(contact: DbContact, peerId: ByteArray, direction: Any?) {
        Logger.log(javaClass.simpleName, "Key of ${contact.uid} changed (${peerId.size} bytes, $direction)")
        sendPending(contact)
    }

    /**
     * Stores a message the server delivered. Returns true when it was stored (or was already),
     * false when it cannot be read (no such sender, or no key to decrypt it).
     */
    fun onIncomingMessage(message: IncomingMessageDto): Boolean {
        // A repeated delivery of an already stored guid reports success without storing a second
        // copy.
        if (storageAgent.conversationItemRepository.findMessageByGuid(message.guid) != null) return true
        // No contact is created for an unknown sender; false reports that the message could not be
        // read.
        val contact = storageAgent.contactRepository.findByUid(message.sender) ?: return false
        val conversationId = conversationService.getConversation(contact.id).id
        // Absent content also yields false. The Base64 decoding expects no line breaks.
        val content = message.content?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return false
        val timestamp = Date(message.timestamp)
        val status = DbMessageStatus.NONE.ordinal

        val item: DbConversationItem = when (message.mimeType) {
            MessagingAPI.MimeType.KEY_UP, MessagingAPI.MimeType.KEY_DOWN -> {
                val type = if (message.mimeType == MessagingAPI.MimeType.KEY_UP) DbKeyExchangeType.KEY_UP else DbKeyExchangeType.KEY_DOWN
                // The sender's key is saved under KEY_TYPE with the message guid. The else branch
                // later reads it back with contact.getKey(KEY_TYPE).
                storageAgent.contactRepository.saveKey(contact, KEY_TYPE, message.guid, content)
                // A KEY_UP is answered with a KEY_DOWN. A KEY_DOWN gets no answer, so the exchange
                // ends after one round.
                if (type == DbKeyExchangeType.KEY_UP) CsgMessagingServiceBridge().sendKey(contact, DbKeyExchangeType.KEY_DOWN)
                DbKeyExchange(null, conversationId, timestamp, true, true, message.guid, status, null, type.ordinal)
            }
            else -> {
                // Without a key from an earlier exchange, the message cannot be decrypted, so the
                // method returns false.
                val keyData = contact.getKey(KEY_TYPE)?.key ?: return false
                val plain = (CsgProvider.instance.cryptoService() as CryptoServiceImpl).getWorker()
                    .decryptMessage(content, CsgProvider.instance.userCryptoDetails().privateKey, keyData) ?: return false
                // A group control answer or notification goes to the group manager, not into the chat.
                if (message.mimeType == SendCciGatewayRequest.MIME_TYPE_CCI) {
                    (CsgProvider.instance.groupManager() as GroupManagerImpl).onCciMessage(String(plain, Charsets.UTF_8), message)
                    return true
                }
                if (message.type == GatewayRequest.ITEM_TYPE_FILE) {
                    // The decrypted text is JSON of FileDescriptorDto. The attachment is stored in
                    // SERVER status with its key material Base64-decoded, to be fetched from the
                    // vault later.
                    val file = gson.fromJson(String(plain, Charsets.UTF_8), FileDescriptorDto::class.java)
                    DbAttachment(null, conversationId, timestamp, true, false, message.guid, status, null,
                        DbAttachmentStatus.SERVER.ordinal, null, file.uri, file.mimeType, file.filename,
                        file.keyMaterial?.let { Base64.decode(it, Base64.NO_WRAP) }, null, file.fileSize, file.authToken, null, null, null)
                } else {
                    DbMessage(null, conversationId, timestamp, true, false, message.guid, status, null, String(plain, Charsets.UTF_8))
                }
            }
        }
        // The item is stored before the event is emitted and the unread count is updated, so
        // listeners and the count both see it.
        storageAgent.daoSession.insertItem(item)
        (messagingService as CsgMessagingServiceImpl).emitItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, item)
        conversationService.updateUnreadCount(storageAgent.conversationDao.load(conversationId))
        // Attachments are offered to the automatic download, which decides whether to fetch them
        // now.
        if (item is DbAttachment) attachmentService.autoDownloadIfAllowed(item)
        // A key exchange brings the key that waiting items need, so those items are sent. Other
        // items update the notifications instead.
        if (item is DbKeyExchange) sendPending(contact) else notificationPoster.updateNotifications()
        return true
    }

    /**
     * A recorded call side, encrypted (result), stored as an audio attachment of the archive
     * conversation and sent there.
     */
    fun addArchivedCall(result: CsgAttachmentDataResult?, type: ArchiverMessageType, name: String, recipientAlias: String?, callTime: Long) {
        // A null result (nothing recorded) or no selected archive conversation means nothing is
        // stored.
        result ?: return
        val archiveConversationId = CsgProvider.instance.archiver().selectedConversationId() ?: return
        Logger.log(javaClass.simpleName, "Archiving $type of the call with $recipientAlias")
        // The size comes from the encrypted file on disk. That file already exists, so the
        // attachment is stored as DOWNLOADED with the recording's key material.
        val attachment = DbAttachment(null, archiveConversationId, Date(callTime), false, true, null, DbMessageStatus.NONE.ordinal,
            UUID.randomUUID().toString(), DbAttachmentStatus.DOWNLOADED.ordinal, result.path, null, "audio/ogg", name,
            result.keyMaterial, null, File(result.path).length(), null, null, null, null)
        storageAgent.daoSession.insertItem(attachment)
        // The attachment is sent right after storing, through the same bridge as other outgoing
        // items.
        CsgMessagingServiceBridge().send(attachment)
    }

    /**
     * Sends again the contact's items that waited for its key.
     */
    private fun sendPending(contact: DbContact) {
        val conversationId = conversationService.getConversation(contact.id).id
        // Items in PENDING_KX are those held until this contact's key is known; each is sent again
        // through the bridge.
        storageAgent.daoSession.itemsInStatus(conversationId, DbMessageStatus.PENDING_KX)
            .forEach { CsgMessagingServiceBridge().send(it) }
    }

    /**
     * What an attachment message carries: where the vault keeps the encrypted file and how to
     * decrypt it.
     */
    class FileDescriptorDto(
        val uri: String?,
        val authToken: String?,
        val keyMaterial: String?,
        val filename: String?,
        val mimeType: String?,
        val fileSize: Long?
    )

    /**
     * KEY_TYPE names the same key slot both for storing a received key and for reading it back to
     * decrypt.
     */
    companion object {
        /**
         * The contact key that encrypts messages.
         */
        const val KEY_TYPE = "score"
    }
}
