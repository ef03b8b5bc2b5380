/*
 * Turns stored message items and contact key exchanges into send requests and hands them to the
 * messaging service without blocking the caller. Each public method builds a request through the
 * injected factory, then calls the suspending send inside a coroutine launched on the bridge's own
 * scope. Callers get no result or error back. Dependencies are resolved lazily through Koin.
 */
package com.soltavia.csg4.services.messaging

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.dao.DbMessageApiItem
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgMessagingServiceBridge() : KoinComponent, CoroutineScope {
    private val dispatchers by inject<CsgDispatchers>()
    /**
     * This is built during construction, which resolves the injected dispatchers at once, so Koin
     * must already be started when the bridge is created.
     */
    override val coroutineContext: CoroutineContext =
        dispatchers.default + Job()

    private val sendRequestFactory by inject<CsgSendRequestFactory>()
    private val messagingService by inject<CsgMessagingService>()
    private val conversationService by inject<CsgConversationService>()

    fun archiveItem(dbMessageApiItem: DbMessageApiItem, archiverMessageType: ArchiverMessageType) {
        // Nothing is launched when the factory has no request for this item
        val request = sendRequestFactory.createArchiveRequest(dbMessageApiItem, archiverMessageType) ?: return
        launch {
            messagingService.send(request)
        }
    }

    fun sendKey(contact: DbContact, type: DbKeyExchangeType) {
        // The conversation lookup runs on the caller's thread before launching. Only request
        // building and sending run in the coroutine.
        val conversation = conversationService.getConversation(contact.id)
        launch {
            val request = sendRequestFactory.createKeyExchangeRequest(type, conversation.id)
            messagingService.send(request)
        }
    }

    fun send(dbMessageApiItem: DbMessageApiItem) {
        launch {
            messagingService.send(sendRequestFactory.createRequestFromItem(dbMessageApiItem))
        }
    }
}
