/*
 * Batches the messages whose read state is sent for one conversation and hands them to the
 * messaging service through a debouncer. Each queue call merges messages into a pending map by id
 * and triggers the debouncer. The debounced action sends the map's values as a list and then
 * empties it.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.CsgDebouncer
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.dto.CsgMessage

import kotlinx.coroutines.CoroutineScope

import org.koin.core.KoinComponent
import org.koin.core.inject

import kotlin.coroutines.CoroutineContext

class CsgMessageReadStateUpdater(
    private val conversationId: Long,
    coroutineContext: CoroutineContext,
) : CoroutineScope, KoinComponent {

    private val scope = CoroutineScope(coroutineContext)
    private val messagingService by inject<CsgMessagingService>()
    /**
     * Keyed by message id, so a message queued twice before a flush is sent once, as its latest
     * copy.
     */
    private val pendingMessages = mutableMapOf<Long, CsgMessage>()
    private val debouncer = CsgDebouncer(
        coroutineScope = this,
        action = {
            messagingService.updateMessages(conversationId, pendingMessages.values.toList())
            pendingMessages.clear()
        })

    fun queueReadState(list: List<CsgMessage>) {
        list.forEach { pendingMessages[it.id] = it }
        debouncer.invoke()
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
