package com.prireto.sc3.webservices.messaging

import com.prireto.sc3.conversations.ConversationsAgent
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.logging.records.messaging.AllMessagesReceivedRecord
import com.prireto.sc3.logging.records.messaging.ReceivedListOfMessagesRecord
import com.soltavia.csg4.CsgDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

/**
 * Fetches the messages the server holds when told there are new ones (or on connecting), hands
 * them to the conversations agent, and reports them received. received and read hold the guids
 * whose RECEIVED / READ status is still to be reported.
 */
class MessageSyncManager(
    private val api: MessagingAPI,
    private val conversationsAgent: ConversationsAgent,
    private val received: MutableCollection<String>,
    private val read: MutableCollection<String>
) : CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()

    override val coroutineContext: CoroutineContext by lazy { dispatchers.io + Job() }

    private val stateMachine = MessageSyncStateMachine()

    /**
     * Fetches what arrived while the app was not running.
     */
    fun start() = requestAllMessages()

    fun onNewMessage() = requestAllMessages()

    fun onConnected() = requestAllMessages()

    fun requestAllMessages() {
        if (!stateMachine.requestSync()) return
        launch {
            do {
                sync()
            } while (stateMachine.syncFinished())
        }
    }

    private suspend fun sync() {
        val messages = api.getAllMessages() ?: return
        Logger.log(ReceivedListOfMessagesRecord(messages.size))
        messages.forEach { message ->
            try {
                if (conversationsAgent.onIncomingMessage(message)) received.add(message.guid)
            } catch (e: Exception) {
                Logger.error(javaClass.simpleName, "Cannot store message ${message.guid}", e)
            }
        }
        Logger.log(AllMessagesReceivedRecord())
        reportStatus(received, MessagingAPI.Status.RECEIVED)
        reportStatus(read, MessagingAPI.Status.READ)
    }

    private suspend fun reportStatus(guids: MutableCollection<String>, status: MessagingAPI.Status) {
        guids.toList().forEach { if (api.putStatus(it, status)) guids.remove(it) }
    }
}
