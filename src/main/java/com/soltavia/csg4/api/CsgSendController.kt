/*
 * Turns gateway requests for stored conversation items into send jobs and tracks the running jobs
 * by request id. sendGatewayRequest checks the connection, the contact key and the request id. It
 * then builds an encrypted text, key-exchange or attachment request, marks the item SENDING and
 * starts a job. The job reports back through handleJobSuccess or handleJobFailure, and failures
 * are retried with a growing delay until the retry limit. A connection listener cancels all
 * running jobs when the connection drops and resends outgoing items left in NONE when it comes
 * back.
 */
package com.soltavia.csg4.api

import android.text.TextUtils
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgDispatchersImpl
import com.soltavia.csg4.api.vault.CsgJob
import com.soltavia.csg4.api.vault.CsgSendAttachmentJob
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.messaging.CsgMessagingServiceBridge
import com.soltavia.csg4.services.messaging.loader.itemsInStatus
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.conversations.requests.SendAttachmentGatewayRequest
import com.prireto.sc3.conversations.requests.SendAttachmentRequest
import com.prireto.sc3.conversations.requests.SendMessageGatewayRequest
import com.prireto.sc3.conversations.requests.SendRequest
import com.prireto.sc3.crypto.exceptions.CryptoCoreException
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.storage.repository.ConversationItemRepository
import com.prireto.sc3.strategies.JobCompletionListener
import com.prireto.sc3.strategies.SendMessageJob
import com.prireto.sc3.strategies.SendMessageStrategy
import com.prireto.sc3.webservices.messaging.MessagingAPI
import java.io.UnsupportedEncodingException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Class responsible for sending the items from local database to the server
 */
class CsgSendController : JobCompletionListener, CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()
    /**
     * Adding a fresh Job() gives every coroutine launched from this scope one shared parent; the
     * cast throws ClassCastException if the injected dispatchers are of another type.
     */
    private val context: CoroutineContext = (dispatchers as CsgDispatchersImpl).sendPool + Job()

    /**
     * Assigned in init from the storage agent, and used by both status-update methods to save
     * changes.
     */
    private val conversationItemRepository: ConversationItemRepository

    private val fileOperations: CsgFileOperations by inject()

    /**
     * Jobs keyed by requestId are added just before start and removed on success, on final
     * failure, by cancelJob or when the connection drops; a concurrent map lets
     * sendGatewayRequest, job callbacks and the connection listener all write to it.
     */
    private val runningJobs = ConcurrentHashMap<String, CsgJob>()

    init {
        val provider = CsgProvider.instance
        conversationItemRepository = provider.storageAgent().conversationItemRepository

        val connectionController = provider.connectionController()
        // The listener stays attached for the life of this object, so every later connection state
        // change reaches onConnectionChange.
        connectionController.addConnectionListener { state ->
            onConnectionChange(state)
        }
    }

    override val coroutineContext: CoroutineContext
        get() = context

    /**
     * Called by a job that failed. While retryCount is at most MAX_RETRIES, the job is restarted
     * after a delay inside a coroutine; after that, the item gets a final failed status and the
     * job is dropped from runningJobs.
     */
    override fun handleJobFailure(job: CsgJob, failure: CsgJobFailureReason) {

        if (job.retryCount <= MAX_RETRIES) {
            launch {
                // If job was cancelled, don't schedule a rerun
                // (can happen when launch() was already invoked, but the coroutine didn't start until cancelJob was called)
                if (job.isCancelled()) {
                    return@launch
                }

                // The delay uses the count after this increment. Up to BACKOFF_THRESHOLD it is a
                // flat BASE_DELAY, so count 3 waits 2000 ms. Beyond that it grows in a straight
                // line: count 6 waits 2000 × 1 × 2 = 4000 ms, and count 16, the highest reachable,
                // waits 2000 × 11 × 2 = 44000 ms.
                job.retryCount++

                val delay = if (job.retryCount <= BACKOFF_THRESHOLD) {
                    BASE_DELAY.toLong()
                } else {
                    (BASE_DELAY * (job.retryCount - BACKOFF_THRESHOLD) * BACKOFF_MULTIPLIER).toLong()
                }

                Logger.log(javaClass.simpleName, "Scheduling rerun of job (attempt = ${job.retryCount}, delay = $delay)")

                delay(delay)
                // start() reruns the same job object, so its request and its retryCount carry over
                // to the next attempt.
                job.start()
            }
        } else {

            // Each update applies only to its own item type: an attachment is reset to DOWNLOADED,
            // and a DbMessageApiItem gets FAILED_NETWORK for BAD_CONNECTION and SENDFAILED for any
            // other reason.
            updateAttachmentStatus(job.request().item, DbAttachmentStatus.DOWNLOADED)

            updateItemStatus(job.request().item, if (failure == CsgJobFailureReason.BAD_CONNECTION) {
                DbMessageStatus.FAILED_NETWORK
            } else {
                DbMessageStatus.SENDFAILED
            })
            runningJobs.remove(job.request().requestId)
        }
    }

    /**
     * Sends one stored item. While disconnected it returns without touching the item. It marks the
     * item PENDING_KX when the contact has no key yet, unless the item is itself a key exchange.
     * It marks it SENDFAILED when the request id is empty or no request could be built, and a null
     * contact throws IllegalStateException.
     */
    fun sendGatewayRequest(request: GatewayRequest) {

        if (!CsgProvider.instance.connectionController().isConnected()) {
            return
        }

        val requestContact = request.contact ?: throw IllegalStateException("Request contact cannot be null")
        var sendRequest: SendRequest? = null

        // A contact with no "score" key entry, or with one whose key is null, counts as having no
        // key.
        if (requestContact.getKey(EXCHANGER_SCORE_KEY)?.key == null && request.itemType() != TYPE_KEY_UP && request.itemType() != TYPE_KEY_DOWN) {
            // Only key exchanges can be sent before a key for the contact is present
            updateItemStatus(request.item, DbMessageStatus.PENDING_KX)
            return
        } else {
            // TextUtils.isEmpty treats null as empty, so both a missing and a blank requestId end
            // here.
            if (TextUtils.isEmpty(request.requestId)) {
                Logger.log(javaClass.simpleName, "Cannot send message: empty requestId")
                updateItemStatus(request.item, DbMessageStatus.SENDFAILED)
                return
            }

            when (request.itemType()) {
                TYPE_TEXT -> {
                    val messageRequest = request as SendMessageGatewayRequest
                    try {
                        val binaryContent = messageRequest.content()
                        // The content is encrypted with the contact's key. A null result, or a
                        // crypto or encoding exception, leaves sendRequest null, which the check
                        // after this block turns into SENDFAILED.
                        val encryptionContent = SendMessageStrategy.encrypt(binaryContent, messageRequest.contact.getKey(EXCHANGER_SCORE_KEY)?.key)
                        if (encryptionContent != null) {
                            sendRequest = SendRequest().apply {
                                recipient = messageRequest.contact.uid
                                type = TYPE_TEXT
                                itemId = messageRequest.item?.id ?: -1L
                                requestId = messageRequest.requestId!!
                                mimeType = messageRequest.mimeType()
                                content = encryptionContent
                                item = messageRequest.item
                                extras = messageRequest.extras
                                options = messageRequest.options
                                archiverMessageType = messageRequest.archiverMessageType
                                senderNickname = SendMessageStrategy.senderNickname(item)
                            }
                        }
                    } catch (e: CryptoCoreException) {
                        Logger.error(SendMessageStrategy::class.java.simpleName, e.message, e)
                    } catch (e: UnsupportedEncodingException) {
                        Logger.error(SendMessageStrategy::class.java.simpleName, e.message, e)
                    }
                }

                // The wire type and mime type come from the stored item's key type, not from
                // itemType(): any key type other than KEY_UP is sent as KEY_DOWN.
                TYPE_KEY_UP, TYPE_KEY_DOWN -> {
                    val keyExchangeItem = request.item as DbKeyExchange
                    sendRequest = SendRequest().apply {
                        recipient = request.contact.uid
                        type = if (keyExchangeItem.enumKeyType == DbKeyExchangeType.KEY_UP) {
                            TYPE_KEY_UP
                        } else {
                            TYPE_KEY_DOWN
                        }
                        itemId = keyExchangeItem.id
                        requestId = keyExchangeItem.requestId
                        mimeType = if (keyExchangeItem.enumKeyType == DbKeyExchangeType.KEY_UP) {
                            MessagingAPI.MimeType.KEY_UP
                        } else {
                            MessagingAPI.MimeType.KEY_DOWN
                        }
                        content = request.content()
                        item = keyExchangeItem
                        archiverMessageType = ArchiverMessageType.NONE
                    }
                }

                TYPE_FILE -> {
                    val sendAttachmentRequest = request as SendAttachmentGatewayRequest
                    val attachment = sendAttachmentRequest.item as DbAttachment
                    sendRequest = SendAttachmentRequest(attachment)
                    // A nickname is looked up only for group attachments.
                    sendRequest.senderNickname = SendMessageStrategy.senderNickname(attachment)
                }

            }
        }

        // This is also reached when itemType() matches none of the four type codes.
        if (sendRequest == null) {
            Logger.log(javaClass.simpleName, "Cannot send message: null sendRequest")
            updateItemStatus(request.item, DbMessageStatus.SENDFAILED)
            return
        }

        // The job kind follows the built request's own type, so only attachment requests get a
        // CsgSendAttachmentJob.
        val job: CsgJob = when (sendRequest.requestType()) {
            TYPE_FILE -> {
                val attachmentRequest = sendRequest as SendAttachmentRequest
                CsgSendAttachmentJob(attachmentRequest, this@CsgSendController)
            }
            else -> SendMessageJob(sendRequest, this@CsgSendController)
        }

        // Registered and marked SENDING before the job starts, so a job that finishes at once
        // leaves its SENT and its removal in place.
        runningJobs[sendRequest.requestId] = job
        updateItemStatus(request.item, DbMessageStatus.SENDING)

        job.start()
    }

    /**
     * This only drops the job from tracking; the controller sets no item status here.
     */
    override fun handleJobSuccess(job: CsgJob) {
        runningJobs.remove(job.request().requestId)
    }

    /**
     * Null and any item that is not a DbMessageApiItem are ignored; otherwise the new status is
     * saved through the repository at once.
     */
    fun updateItemStatus(item: DbConversationItem?, newStatus: DbMessageStatus?) {
        if (item is DbMessageApiItem) {
            item.updateStatus(newStatus)
            conversationItemRepository.update(item)
        }
    }

    /**
     * Same pattern for attachments: any item that is not a DbAttachment, including null, is left
     * alone.
     */
    fun updateAttachmentStatus(item: DbConversationItem?, newStatus: DbAttachmentStatus?) {
        if (item is DbAttachment) {
            item.setAttachmentStatus(newStatus)
            conversationItemRepository.update(item)
        }
    }

    /**
     * Unknown ids are ignored. A failure report that races with this call is not rerun, because
     * the retry coroutine checks isCancelled() before restarting.
     */
    fun cancelJob(requestId: String) {
        val job = runningJobs[requestId] ?: return

        runningJobs.remove(requestId)

        job.cancel()
    }

    /** The state the last change announced. */
    private var connectionState: CsgConnectionState? = null

    @Synchronized private fun onConnectionChange(newState: CsgConnectionState) {
        when (newState) {
            // Any state other than CONNECTED cancels every running job. Each item is reset to
            // NONE, and attachments to DOWNLOADED, so they can be sent again later; an item the
            // server already took (SENT, or since received or read) keeps its status.
            // Each state change while connected announces CONNECTED again: only coming back counts.
            CsgConnectionState.CONNECTED -> if (connectionState != CsgConnectionState.CONNECTED) {
                // running jobs are left as they are; outgoing items left in NONE (written or
                // stopped while there was no connection) are sent now
                val session = CsgProvider.instance.storageAgent().daoSession
                // For example, null → CONNECTED or DISCONNECTED → CONNECTED resends here, while
                // CONNECTED → CONNECTED does nothing. Each conversation is scanned for items in
                // NONE, incoming items are dropped, and each remaining item is handed to a new
                // CsgMessagingServiceBridge.
                session.dbConversationDao.loadAll().forEach { conversation ->
                    session.itemsInStatus(conversation.id, DbMessageStatus.NONE)
                        .filter { !(it as DbConversationItem).incoming }
                        .forEach { CsgMessagingServiceBridge().send(it) }
                }
            }
            else -> {
                runningJobs.values.forEach {
                    it.cancel()

                    val item = it.request().item
                    // messageStatus is read as an ordinal of DbMessageStatus; return@forEach skips
                    // only the status reset for this job, which has already been cancelled.
                    if (item is DbMessageApiItem && DbMessageStatus.values()[item.messageStatus].isSentState()) return@forEach
                    updateAttachmentStatus(item, DbAttachmentStatus.DOWNLOADED)

                    updateItemStatus(item, DbMessageStatus.NONE)
                }
                runningJobs.clear()
            }
        }
        // This is set after the branch runs, so the CONNECTED check above still compares against
        // the previous state.
        connectionState = newState
    }

    companion object {
        /**
         * These are the retry limit and backoff values used by handleJobFailure; BASE_DELAY is in
         * milliseconds, as passed to delay().
         */
        const val MAX_RETRIES = 15
        const val BACKOFF_THRESHOLD = 5
        const val BASE_DELAY = 2000
        const val BACKOFF_MULTIPLIER = 2

        /**
         * Key name looked up on the contact to find its encryption key.
         */
        private const val EXCHANGER_SCORE_KEY = "score"

        /**
         * Type codes compared with itemType() and requestType().
         */
        private const val TYPE_KEY_UP = 1
        private const val TYPE_KEY_DOWN = 2
        private const val TYPE_TEXT = 3
        private const val TYPE_FILE = 4
    }

}
