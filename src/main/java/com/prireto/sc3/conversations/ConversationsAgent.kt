package com.prireto.sc3.conversations

import android.util.Base64
import com.google.gson.Gson
import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.modules.messaging.MessageType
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
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.CsgMessagingServiceBridge
import com.soltavia.csg4.services.messaging.CsgMessagingServiceImpl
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
        if (storageAgent.conversationItemRepository.findMessageByGuid(message.guid) != null) return true
        val contact = storageAgent.contactRepository.findByUid(message.sender) ?: return false
        val conversationId = conversationService.getConversation(contact.id).id
        val content = message.content?.let { Base64.decode(it, Base64.NO_WRAP) }

        val item: DbConversationItem = when (message.mimeType) {
            MessagingAPI.MimeType.KEY_UP, MessagingAPI.MimeType.KEY_DOWN -> {
                val type = if (message.mimeType == MessagingAPI.MimeType.KEY_UP) DbKeyExchangeType.KEY_UP else DbKeyExchangeType.KEY_DOWN
                storageAgent.contactRepository.saveKey(contact, KEY_TYPE, message.guid, content ?: return false)
                if (type == DbKeyExchangeType.KEY_UP) CsgMessagingServiceBridge().sendKey(contact, DbKeyExchangeType.KEY_DOWN)
                incoming(DbKeyExchange(), message, conversationId).apply { enumKeyType = type; keyData = content }
            }
            else -> {
                val keyData = contact.getKey(KEY_TYPE)?.keyData ?: return false
                val plain = (CsgProvider.instance.cryptoService() as CryptoServiceImpl).getWorker()
                    .decryptMessage(content ?: return false, keyData) ?: return false
                if (message.type == GatewayRequest.ITEM_TYPE_FILE) {
                    val file = gson.fromJson(String(plain, Charsets.UTF_8), FileDescriptorDto::class.java)
                    incoming(DbAttachment(), message, conversationId).apply {
                        uri = file.uri
                        authToken = file.authToken
                        keyMaterial = file.keyMaterial
                        filename = file.filename
                        mimeType = file.mimeType
                        fileSize = file.fileSize
                        messageType = file.messageType
                        setAttachmentStatus(DbAttachmentStatus.SERVER)
                    }
                } else {
                    incoming(DbMessage(), message, conversationId).apply { text = String(plain, Charsets.UTF_8) }
                }
            }
        }
        storageAgent.conversationItemRepository.insert(item)
        (messagingService as CsgMessagingServiceImpl).emitItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, item)
        (conversationService as ConversationServiceImpl).updateUnreadCount(storageAgent.conversationDao.load(conversationId))
        if (item is DbAttachment) attachmentService.autoDownloadIfAllowed(item)
        if (item !is DbKeyExchange) notificationPoster.updateNotifications()
        if (item is DbKeyExchange) sendPending(contact)
        return true
    }

    /**
     * A recorded call side, encrypted (result), stored as an audio attachment of the archive
     * conversation and sent there.
     */
    fun addArchivedCall(result: CsgAttachmentDataResult?, type: ArchiverMessageType, name: String, recipientAlias: String?, callTime: Long) {
        result ?: return
        val archiveConversationId = CsgProvider.instance.archiver().selectedConversationId() ?: return
        val attachment = DbAttachment().apply {
            conversationId = archiveConversationId
            incoming = false
            read = true
            timestamp = callTime
            requestId = java.util.UUID.randomUUID().toString()
            path = result.path
            keyMaterial = result.keyMaterial
            filename = name
            mimeType = "audio/ogg"
            fileSize = java.io.File(result.path).length()
            messageType = MessageType.AUDIO
            archiverMessageType = type
            contactName = recipientAlias
            setAttachmentStatus(DbAttachmentStatus.DOWNLOADED)
            updateStatus(DbMessageStatus.NONE)
        }
        storageAgent.conversationItemRepository.insert(attachment)
        CsgMessagingServiceBridge().send(attachment)
    }

    /**
     * Sends again the contact's items that waited for its key.
     */
    private fun sendPending(contact: DbContact) {
        val conversationId = conversationService.getConversation(contact.id).id
        storageAgent.conversationItemRepository.findByStatus(conversationId, DbMessageStatus.PENDING_KX)
            .forEach { CsgMessagingServiceBridge().send(it) }
    }

    private fun <T : com.prireto.sc3.storage.dao.DbMessageApiItem> incoming(item: T, message: IncomingMessageDto, conversationId: Long): T =
        item.apply {
            this.conversationId = conversationId
            guid = message.guid
            incoming = true
            read = false
            timestamp = message.timestamp
            updateStatus(DbMessageStatus.NONE)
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
        val fileSize: Long?,
        val messageType: MessageType?
    )

    companion object {
        /**
         * The contact key that encrypts messages.
         */
        const val KEY_TYPE = "score"
    }
}
