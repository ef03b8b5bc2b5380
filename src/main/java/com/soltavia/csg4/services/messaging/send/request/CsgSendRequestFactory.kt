/*
 * Builds send and archive requests for conversation items, pairing each request class with a
 * persistence object that holds the data. New sends start from a content Uri, a text or a
 * key-exchange type. Resends start from a stored item, either passed in or loaded by id, and the
 * private typeOf decides the request class. Archive requests check the injected archiver and
 * conversation service and return null whenever the item is not to be archived. All dependencies
 * come lazily from Koin, so a Koin context must be started before any method here runs.
 */
package com.soltavia.csg4.services.messaging.send.request

import android.net.Uri
import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.attachment.messageType
import com.soltavia.csg4.services.attachment.messageTypeOf
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversation
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.send.persistence.CsgArchiveAttachmentMessagePersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgArchiveTextMessagePersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgForwardMessagePersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendAttachmentPersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendKeyExchangePersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendTextMessagePersistence
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageApiItem
import java.security.InvalidParameterException
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSendRequestFactory : KoinComponent {

    private val archiver: Archiver by inject()
    private val conversationService: CsgConversationService by inject()
    val storageAgent: StorageAgent by inject()
    private val fileOperations: CsgFileOperations by inject()

    /**
     * The request kind comes from messageTypeOf, applied to the Uri's display name and the given
     * MIME type. Quality defaults to 1F. An explicit null quality throws InvalidParameterException
     * only for images; other kinds pass the null on to the persistence. Any kind not matched
     * below, such as TEXT, throws.
     */
    fun createAttachmentRequest(
        mimeType: String,
        uri: Uri,
        conversationId: Long,
        quality: Float? = 1F
    ): CsgSendMessageRequest {
        val name = fileOperations.getDisplayName(uri)
        val type = messageTypeOf(name, mimeType)

        return when (type) {
            MessageType.IMAGE -> CsgSendImageMessageRequest(
                quality ?: throw InvalidParameterException("Quality must be defined when sending images"),
                CsgSendAttachmentPersistence(uri, conversationId, quality)
            )
            MessageType.VIDEO -> CsgSendVideoMessageRequest(
                CsgSendAttachmentPersistence(uri, conversationId, quality)
            )
            MessageType.VOICE_NOTE, MessageType.AUDIO -> CsgSendAudioMessageRequest(
                CsgSendAttachmentPersistence(uri, conversationId, quality)
            )
            MessageType.GENERIC_FILE -> CsgSendFileMessageRequest(
                CsgSendAttachmentPersistence(uri, conversationId, quality)
            )
            else -> throw Exception("No send request found for type $type")
        }
    }

    fun createTextRequest(text: String, conversationId: Long): CsgSendTextMessageRequest {
        return CsgSendTextMessageRequest(
            CsgSendTextMessagePersistence(
                text,
                conversationId
            )
        )
    }

    /**
     * The same key-exchange type goes to both the request and its persistence, so the two always
     * agree.
     */
    fun createKeyExchangeRequest(type: DbKeyExchangeType, conversationId: Long)
            : CsgSendKeyExchangeMessageRequest {
        return CsgSendKeyExchangeMessageRequest(
            type,
            CsgSendKeyExchangePersistence(
                type,
                conversationId
            )
        )
    }

    /**
     * Returns null in four cases: the archiver is disabled, the item is an owner-only attachment,
     * the item already belongs to the archive's selected conversation, or its type is neither text
     * nor attachment. Preconditions: while archiving is enabled, selectedConversationId must not
     * be null, or the !! throws. The conversation service must be a ConversationServiceImpl and
     * the item a DbConversationItem, or the casts throw ClassCastException.
     */
    fun createArchiveRequest(itemToArchive: DbMessageApiItem, messageType: ArchiverMessageType)
            : CsgSendMessageRequest? {
        // Skip if archive is disabled
        if (!archiver.isEnabled()) return null

        // Skip if the item is not supported
        if (itemToArchive is DbAttachment && itemToArchive.onlyOwner == true) return null

        // Items that already belong to the selected archive conversation are not archived again
        val selectedConversationId = archiver.selectedConversationId()!!
        val selectedConversation: CsgConversation? =
            (conversationService as ConversationServiceImpl).findConversation(selectedConversationId)
        val itemConversationId = (itemToArchive as DbConversationItem).conversationId
        // If findConversation finds nothing, the ?. yields null, and the item is still archived
        // unless its own conversation id is null too.
        if (itemConversationId == selectedConversation?.id) return null

        // Key exchanges map to KEY_EXCHANGE here, so they fall to the else branch and are never
        // archived.
        val itemType = typeOf(itemToArchive)
        return when (itemType) {
            MessageType.TEXT -> CsgArchiveTextMessageRequest(
                CsgArchiveTextMessagePersistence(itemToArchive as DbMessage, messageType)
            )
            MessageType.IMAGE, MessageType.VIDEO, MessageType.VOICE_NOTE,
            MessageType.GENERIC_FILE, MessageType.AUDIO -> CsgArchiveAttachmentMessageRequest(
                CsgArchiveAttachmentMessagePersistence(itemToArchive as DbAttachment, messageType)
            )
            else -> null
        }
    }

    /**
     * Only plain text and forward requests qualify. The exact runtime class is compared, so
     * subclasses of these two do not match. The item behind the request's persistence message then
     * passes through every check of createArchiveRequest.
     */
    fun createArchiveRequestFromRequest(
        requestToArchive: CsgSendMessageRequest,
        messageType: ArchiverMessageType
    ): CsgSendMessageRequest? {
        val savedType = listOf(
            CsgSendTextMessageRequest::class,
            CsgForwardMessageRequest::class
        ).firstOrNull { it == requestToArchive::class }

        savedType ?: return null
        return createArchiveRequest(
            requestToArchive.persistence.message.conversationItem as DbMessageApiItem,
            messageType
        )
    }

    fun createForwardRequest(
        itemToForward: DbMessageApiItem,
        conversationId: Long
    ): CsgSendMessageRequest {
        return CsgForwardMessageRequest(CsgForwardMessagePersistence(itemToForward, conversationId))
    }

    /**
     * The type only selects which DAO loads the id. The loaded item is typed again by
     * createRequestFromItem, so for attachments the stored type decides the request class. For
     * example, loading an attachment id with type AUDIO yields a video request if the stored
     * attachment is a video.
     */
    fun createRequestById(messageId: Long, type: MessageType): CsgSendMessageRequest {
        val item = when (type) {
            MessageType.TEXT -> storageAgent.messageDao.load(messageId)
            MessageType.IMAGE, MessageType.VIDEO, MessageType.VOICE_NOTE,
            MessageType.GENERIC_FILE, MessageType.AUDIO -> storageAgent.attachmentDao.load(messageId)
            MessageType.KEY_EXCHANGE -> storageAgent.keyExchangeDao.load(messageId)
            else -> throw Exception("No item found for id $messageId of type $type")
        }

        return createRequestFromItem(item)
    }

    fun createRequestFromItem(dbMessageApiItem: DbMessageApiItem): CsgSendMessageRequest {
        return when (typeOf(dbMessageApiItem)) {
            MessageType.TEXT ->
                CsgSendTextMessageRequest(
                    CsgSendTextMessagePersistence(dbMessageApiItem as DbMessage)
                )
            // Images stored without a quality are resent at full quality, 1F.
            MessageType.IMAGE -> CsgSendImageMessageRequest(
                (dbMessageApiItem as DbAttachment).imageQuality ?: 1F,
                CsgSendAttachmentPersistence(dbMessageApiItem)
            )
            MessageType.VIDEO ->
                CsgSendVideoMessageRequest(
                    CsgSendAttachmentPersistence(dbMessageApiItem as DbAttachment)
                )
            MessageType.VOICE_NOTE, MessageType.AUDIO ->
                CsgSendAudioMessageRequest(
                    CsgSendAttachmentPersistence(dbMessageApiItem as DbAttachment)
                )
            MessageType.GENERIC_FILE ->
                CsgSendFileMessageRequest(
                    CsgSendAttachmentPersistence(dbMessageApiItem as DbAttachment)
                )
            MessageType.KEY_EXCHANGE -> {
                val dbKeyExchange = dbMessageApiItem as DbKeyExchange
                CsgSendKeyExchangeMessageRequest(
                    dbKeyExchange.enumKeyType,
                    CsgSendKeyExchangePersistence(dbKeyExchange)
                )
            }

            else -> throw Exception("No send request found for type ${dbMessageApiItem.javaClass}")
        }
    }

    /**
     * Anything that is neither a DbMessage nor a DbAttachment counts as a key exchange.
     * createRequestFromItem then casts it to DbKeyExchange, so any other DbMessageApiItem subtype
     * throws ClassCastException rather than reaching the else branch.
     */
    private fun typeOf(item: DbMessageApiItem): MessageType = when (item) {
        is DbMessage -> MessageType.TEXT
        is DbAttachment -> item.messageType
        else -> MessageType.KEY_EXCHANGE
    }
}
