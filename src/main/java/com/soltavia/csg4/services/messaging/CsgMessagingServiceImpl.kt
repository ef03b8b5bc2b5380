/*
 * Sends outgoing message requests and reads, deletes or marks read the stored conversation items
 * of a conversation. Each send runs on this service's IO scope in a fixed order: make sure a
 * KEY_UP exchange exists for the contact, prepare the request, then optionally replace the queued
 * job with an archive copy. Reads open the DAO session and delegate to loader classes. Deletes and
 * read updates go straight to the storage agent's per-type DAOs. Each per-item change is reported
 * through the conversation service, and every change is then reported as one batch event through
 * `eventDispatcher`.
 */
package com.soltavia.csg4.services.messaging

import com.prireto.sc3.logging.Logger

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgEventDispatcher
import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.call.CsgSecurityInfo
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.message.CsgMessageService
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgGroupMemberData
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.exception.CsgContactDoesNotExistsException
import com.soltavia.csg4.services.messaging.loader.CsgGroupMemberDataLoader
import com.soltavia.csg4.services.messaging.loader.CsgMessageLoader
import com.soltavia.csg4.services.messaging.loader.CsgMessageMinimalInfo
import com.soltavia.csg4.services.messaging.loader.CsgMessageMinimalInfoLoader
import com.soltavia.csg4.services.messaging.send.request.CsgSendKeyExchangeMessageRequest
import com.soltavia.csg4.services.messaging.send.request.CsgSendMessageRequest
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

internal class CsgMessagingServiceImpl : CsgMessagingService, KoinComponent, CoroutineScope {

    private val dispatchers: CsgDispatchers by inject()

    /**
     * Reading `dispatchers` here resolves the lazy Koin injection while the object is being built,
     * so `CsgDispatchers` must be registered before this service is created. The fresh `Job` makes
     * it the parent of every coroutine started in this scope.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + Job()

    override val eventDispatcher = CsgEventDispatcher<CsgMessageItemEvent, CsgMessagingEventDTO>()

    private val storageAgent: StorageAgent by inject()
    private val sendController: CsgSendController by inject()
    private val messageService: CsgMessageService by inject()
    private val contactService: CsgContactService by inject()
    private val attachmentService: CsgAttachmentService by inject()
    private val sendRequestFactory: CsgSendRequestFactory by inject()
    private val conversationService: CsgConversationService by inject()

    override fun getSecurityInfo(): CsgSecurityInfo? {
        return null
    }

    /**
     * The order is key-up check, then `prepare`, then archiving. If the check fails, nothing is
     * prepared and nothing is marked failed.
     */
    override suspend fun send(request: CsgSendMessageRequest) {
        withContext(coroutineContext) {
            if (!ensureKeyUpWasSent(request)) {
                return@withContext
            }

            try {
                // Archiving is only considered for requests that prepared without throwing,
                // because the catch returns early.
                request.prepare()
            } catch (e: Exception) {
                // An item that failed before it was stored has no row to mark.
                if (request.persistence.message.conversationItem.id != null) request.persistence.message.markFailed()
                Logger.error(javaClass.simpleName, "Cannot prepare request", e)
                return@withContext
            }

            if (request.shouldArchive()) {
                // The scheduled job for this message is cancelled and an archive copy of type
                // MESSAGE_OUTGOING goes through this same method. If the factory returns null,
                // nothing further is sent.
                sendController.cancelJob(request.persistence.message.jobId())

                val archiveRequest =
                    sendRequestFactory.createArchiveRequestFromRequest(
                        request,
                        ArchiverMessageType.MESSAGE_OUTGOING
                    )
                if (archiveRequest != null) {
                    send(archiveRequest)
                }
            }
        }
    }

    /**
     * Returns false only when no contact is found for the request's conversation. A KEY_UP request
     * returns true at once, which stops the recursion: without that check, `send(keyUp)` would
     * re-enter this method forever.
     */
    private suspend fun ensureKeyUpWasSent(request: CsgSendMessageRequest): Boolean {
        if (request is CsgSendKeyExchangeMessageRequest && request.keyExchange.enumKeyType == DbKeyExchangeType.KEY_UP) {
            return true
        }

        val conversationId = request.persistence.message.conversationId()
        val contact = contactService.findByConversationId(conversationId)

        if (contact == null) {
            Logger.error(javaClass.simpleName, "Cannot load contact to check for key up", CsgContactDoesNotExistsException("Cannot load contact to check for key up"))
            return false
        }

        if (contact.publicKey == null) {
            // Key Up was not sent yet
            val keyUp =
                sendRequestFactory.createKeyExchangeRequest(DbKeyExchangeType.KEY_UP, conversationId)
            // The key-up is sent, including its own `prepare`, before the caller goes on to
            // prepare the original request. The original is then sent whatever happens to the
            // key-up.
            send(keyUp)
        }

        return true
    }

    /**
     * Wraps the single item's id in a one-element list, so listeners get the same DTO shape as
     * batch events.
     */
    fun emitItemEvent(event: CsgMessageItemEvent, conversationItem: DbConversationItem) {
        eventDispatcher.dispatch(
            event,
            CsgMessagingEventDTO(listOf(conversationItem.id), conversationItem.conversationId)
        )
    }

    override fun loadMessages(conversationId: Long, offset: Int, limit: Int): List<CsgMessage> {
        // `!!` throws a NullPointerException when no DAO session is open. The loader applies
        // `offset` and `limit` itself.
        val db = DBManager.getDaoSession()!!
        val loader =
            CsgMessageLoader(
                db,
                conversationId,
                offset,
                limit
            )
        return loader.execute()
    }

    /**
     * Scans the loader's list from the end and returns the highest index whose `read` is false.
     * For example, read flags [true, false, false, true] give 2. The result is null when the list
     * is empty or every item is read.
     */
    override fun findLastUnreadIndex(conversationId: Long): Int? {
        val db = DBManager.getDaoSession()!!
        val loader = CsgMessageMinimalInfoLoader(db, conversationId)
        val all: List<CsgMessageMinimalInfo> = loader.load()
        for (i in all.indices.reversed()) {
            if (!all.get(i).read) {
                return i
            }
        }
        return null
    }

    override fun loadGroupMembers(groupUid: String): Map<String, CsgGroupMemberData?> {
        val session = DBManager.getDaoSession()
        val loader = CsgGroupMemberDataLoader(session!!, groupUid)
        // The loader's items are already key/value pairs. If a key appears twice, the later pair
        // wins.
        return loader.load().associate { it }
    }

    /**
     * Every item must be a `CsgMessage`, or the cast throws. Its type must be key exchange, call
     * record, text or an attachment kind, and its row must exist; otherwise `dbConversationItem`
     * stays null and the `!!` below throws, after earlier items were already deleted.
     */
    override fun deleteMessages(messages: List<CsgConversationItem>, conversationId: Long) {
        val messageIds: MutableList<Long> = ArrayList()
        for (item: CsgConversationItem? in messages) {
            val message = item as CsgMessage
            var dbConversationItem: DbConversationItem? = null

            if (message.type == MessageType.KEY_EXCHANGE) {
                // The row is loaded before `deleteByKey` so that its id and data are still there
                // for the deletion event.
                dbConversationItem = storageAgent.keyExchangeDao.load(message.id)
                storageAgent.keyExchangeDao.deleteByKey(message.id)
            }

            if (message.type == MessageType.CALL_RECORD) {
                dbConversationItem = storageAgent.callDao.load(message.id)
                storageAgent.callDao.deleteByKey(message.id)
            }

            if (message.type == MessageType.TEXT) {
                dbConversationItem = storageAgent.messageDao.load(message.id)
                storageAgent.messageDao.deleteByKey(message.id)
            }

            if (message.type.isAttachment()) {
                // Attachments are not removed through the DAO here. The stored row is turned into
                // an attachment and handed to `attachmentService.deleteAttachment`.
                dbConversationItem = storageAgent.attachmentDao.load(message.id)
                val dbAttachment = dbConversationItem as DbAttachment
                val attachment = attachmentService.toAttachment(dbAttachment)
                attachmentService.deleteAttachment(attachment)
            }

            // Each item triggers a per-item event through the conversation service, and call
            // records also trigger one through the message service. After the loop, one batch
            // event carries all deleted ids.
            messageIds.add(dbConversationItem!!.id)
            (conversationService as ConversationServiceImpl).dispatchEvent(
                CsgMessageItemEvent.MESSAGE_ITEM_DELETED, dbConversationItem
            )
            if (message.type == MessageType.CALL_RECORD) {
                messageService.dispatchEvent(
                    CsgMessageItemEvent.MESSAGE_ITEM_DELETED, message.id
                )
            }
        }
        val emitted = CsgMessagingEventDTO(messageIds, conversationId)
        eventDispatcher.dispatch(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, emitted)
    }

    override fun updateMessages(
        conversationId: Long,
        messages: List<CsgMessage>
    ) {
        // Items already read are skipped, and missing rows are passed over.
        for (message: CsgMessage in messages) {
            if (message.isRead()) {
                continue
            }
            if (message.type == MessageType.CALL_RECORD) {
                val dbCall = storageAgent.callDao.load(message.id)
                if (dbCall == null) continue
                dbCall.read = true
                storageAgent.callDao.update(dbCall)
            }
            if (message.type == MessageType.TEXT) {
                val dbMessage = storageAgent.messageDao.load(message.id)
                if (dbMessage == null) continue
                dbMessage.read = true
                storageAgent.messageDao.update(dbMessage)
                // Only text and attachment guids are added to the storage agent's `msgRead`
                // collection. Call records are marked read locally without a guid.
                dbMessage.guid?.let { storageAgent.msgRead().add(it) }
            }
            if (message.type.isAttachment()) {
                val dbAttachment = storageAgent.attachmentDao.load(message.id)
                if (dbAttachment != null) {
                    dbAttachment.read = true
                    storageAgent.attachmentDao.update(dbAttachment)
                    dbAttachment.guid?.let { storageAgent.msgRead().add(it) }
                }
            }
        }
        // The conversation's unread count is recomputed once, after all rows have been updated.
        val dbConversation = storageAgent.conversationDao.load(conversationId)
        conversationService.updateUnreadCount(dbConversation)
        // The event lists the ids of every passed message, including those skipped as already read
        // or missing.
        val emitted = CsgMessagingEventDTO(messages.map { it.id }, conversationId)
        eventDispatcher.dispatch(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, emitted)
        // The sync reports the read guids to the server, which tells their senders.
        if (storageAgent.msgRead().isNotEmpty()) CsgProvider.instance.messageSyncManager().requestAllMessages()
    }
}
