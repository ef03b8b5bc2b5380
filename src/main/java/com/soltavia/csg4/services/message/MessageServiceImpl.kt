/*
 * Connects message storage to signalling and connection events, and lets callers subscribe to
 * message-item events with a Long value. After start() registers callbacks, a new-message
 * notification is handed to the sync manager, and a status update is written to the repository and
 * then posted on the EventBus. The first CONNECTED state also starts the sync manager and runs the
 * profile-picture migration at most once, as a coroutine on this class's scope. Call deletion
 * notifies both this service's listeners and the conversation service's listeners.
 */
package com.soltavia.csg4.services.message

import com.prireto.sc3.logging.Logger

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgEventDispatcher
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.call.CsgCallRecord
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.prireto.sc3.eventbus.events.conversations.OnOutgoingItemStatusUpdatedEvent
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbAttachmentDao
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbCallDao
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchangeDao
import com.prireto.sc3.storage.dao.DbMessageDao
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.storage.repository.ConversationItemRepository
import de.greenrobot.event.EventBus
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.sqlcipher.database.SQLiteDatabase
import org.koin.core.KoinComponent
import org.koin.core.inject

open class MessageServiceImpl : CsgMessageService, CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()
    private val storageAgent: StorageAgent by inject()
    private val conversationService: CsgConversationService by inject()

    /**
     * The query dispatcher plus a fresh Job acts as parent of every coroutine this service
     * launches, so cancelling that Job cancels them all. Reading dispatchers here resolves the
     * lazy injection when the object is constructed.
     */
    override val coroutineContext: CoroutineContext = dispatchers.query.plus(Job())

    private val conversationItemRepository: ConversationItemRepository = storageAgent.conversationItemRepository

    /**
     * Holds listeners keyed by event with Long payloads; addListener, removeListener and
     * dispatchEvent all go through it.
     */
    private val longEventDispatcher = CsgEventDispatcher<CsgMessageItemEvent, Long>()

    val booleanEventDispatcher = CsgEventDispatcher<CsgMessageItemEvent, Boolean>()

    private val daoSession: DaoSession = storageAgent.daoSession

    private val database: SQLiteDatabase = daoSession.database

    private val keyExchangeDao: DbKeyExchangeDao = daoSession.dbKeyExchangeDao

    private val attachmentDao: DbAttachmentDao = daoSession.dbAttachmentDao

    private val messageDao: DbMessageDao = daoSession.dbMessageDao

    private val callDao: DbCallDao = daoSession.dbCallDao


    override fun loadCallRecords(
        pageIndex: Int,
        pageSize: Int,
        filterString: String
    ): List<CsgCallRecord> {
        // A new loader is built for each page request, and its result is returned directly to the
        // caller.
        return CallRecordLoader(
            database = storageAgent.callDao.database,
            pageIndex = pageIndex,
            pageSize = pageSize,
            filterText = filterString
        ).execute()
    }

    /**
     * The row is deleted before any listener runs. This service's listeners receive only the call
     * id, while the conversation service's listeners receive the whole DbCall.
     */
    fun deleteCall(call: DbCall) {
        storageAgent.callDao.delete(call)
        dispatchEvent(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, call.id)
        (conversationService as ConversationServiceImpl).dispatchEvent(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, call)
    }

    /**
     * Kept in a property, so each use passes the same function object instead of a new reference.
     */
    private val messageCallback = ::onNewMessageReceived
    private fun onNewMessageReceived() {
        CsgProvider.instance.messageSyncManager().onNewMessage()
    }

    private val statusCallback = ::onMessageStatusReceived

    override fun onMessageStatusReceived(guid: String, status: DbMessageStatus) {
        // An unknown guid finds no item, so nothing is updated and no event is posted.
        val messageItem = conversationItemRepository.findMessageByGuid(guid)
        if (messageItem != null) {
            // The status is changed in memory and written through the repository before the event
            // is posted, so subscribers that read storage see the new status.
            messageItem.updateStatus(status)
            conversationItemRepository.update(messageItem as DbConversationItem)

            Logger.log(javaClass.simpleName, "[DEBUG] - Updated guid $guid to status ${status.name}")

            EventBus.getDefault().post(
                OnOutgoingItemStatusUpdatedEvent(
                    status = status,
                    messageItem = messageItem
                )
            )
        }
    }

    /**
     * Only CONNECTED triggers work; every other state is ignored.
     */
    private fun onConnectionStateChange(connectionState: CsgConnectionState) {
        when(connectionState) {
            CsgConnectionState.CONNECTED -> {
                CsgProvider.instance.messageSyncManager().onConnected()

                // One-time migration, flagged as complete before it starts
                if (!GlobalStorage.getBoolean(GlobalKey.PROFILE_PICTURES_MIGRATION_COMPLETE)) {
                    // Because the flag is set before the download runs, a download that fails is
                    // not retried on a later connection.
                    GlobalStorage.putBoolean(GlobalKey.PROFILE_PICTURES_MIGRATION_COMPLETE, true)
                    // Runs on the query dispatcher through this class's scope, so the connection
                    // callback returns without waiting for the downloads.
                    launch {
                        // Migrate profile pictures for existing contacts: fetch the ones they lack
                        CsgProvider.instance.contactService().downloadMissingProfilePictures()
                    }
                }
            }
            else -> {

            }
        }
    }

    private val connectionListener = ::onConnectionStateChange

    /**
     * The casts require the concrete SignallingImpl, and each assignment fills a single handler
     * slot.
     */
    override fun start() {
        (CsgProvider.instance.signallingStack() as SignallingImpl).onConnectionNotification = messageCallback
        (CsgProvider.instance.signallingStack() as SignallingImpl).onMessageStatus = statusCallback

        // Only this listener receives connection state changes, and only CONNECTED leads to any
        // action.
        CsgProvider.instance.connectionController().addConnectionListener(connectionListener)
    }

    override fun addListener(event: CsgMessageItemEvent, listener: (Long) -> Unit) {
        // Each listener is registered under a single event. To remove it, pass the same event and
        // the same function reference.
        longEventDispatcher.addListener(event, listener)
    }

    override fun removeListener(event: CsgMessageItemEvent, listener: (Long) -> Unit) {
        longEventDispatcher.removeListener(event, listener)
    }

    override fun dispatchEvent(event: CsgMessageItemEvent, value: Long) {
        // Every Long listener registered for this event receives the value.
        longEventDispatcher.dispatch(event, value)
    }
}
