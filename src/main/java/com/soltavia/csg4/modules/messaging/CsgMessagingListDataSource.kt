/*
 * Keeps one conversation's messages in an in-memory list that only grows through paging, and hands
 * that list to messagesListener after every change. initialFetch loads from offset 0, and fetch
 * then appends pages of pageSize starting after the messages already loaded. Listeners registered
 * at construction reload the list from the start when a message in this conversation is created,
 * updated or deleted. onDestroy must be called to unregister them. Reloads run as coroutines in
 * this object's own scope.
 */
package com.soltavia.csg4.modules.messaging

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.CsgMessagingEventDTO
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

class CsgMessagingListDataSource(private val conversationId: Long) : CoroutineScope, KoinComponent {
    private val dispatchers: CsgDispatchers by inject()

    /**
     * Reloads started with launch run in this context, under a Job that belongs to this object.
     */
    override val coroutineContext: CoroutineContext =
        dispatchers.createContext("CsgMessagingListDataSource") + Job()

    private val scrollPositionPersistence: CsgMessagingScrollPositionPersistence by inject()
    private val messagingService: CsgMessagingService by inject()

    /**
     * Kept as fields so the same listener objects are passed to both addListener and
     * removeListener.
     */
    private val onMessageCreatedEventListener = this::onMessageCreatedEvent
    /**
     * A single listener serves both updates and deletes.
     */
    private val onMessageEventListener = this::onMessageEvent

    val pageSize = 30
    /**
     * The listener receives this same mutable list rather than a copy, so a later reload clears
     * and refills what it holds.
     */
    val messages = mutableListOf<CsgMessage>()

    var messagesListener: ((items: List<CsgMessage>) -> Unit)? = null

    init {
        messagingService
            .eventDispatcher
            .addListener(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, onMessageCreatedEventListener)
        messagingService
            .eventDispatcher
            .addListener(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, onMessageEventListener)
        messagingService
            .eventDispatcher
            .addListener(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, onMessageEventListener)
    }

    /** Stops listening, so the closed conversation's list is no longer reloaded. */
    fun onDestroy() {
        messagingService
            .eventDispatcher
            .removeListener(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, onMessageCreatedEventListener)
        messagingService
            .eventDispatcher
            .removeListener(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, onMessageEventListener)
        messagingService
            .eventDispatcher
            .removeListener(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, onMessageEventListener)
    }

    private fun onMessageCreatedEvent(dto: CsgMessagingEventDTO) {
        // Events for any other conversation are ignored.
        if (dto.conversationId != conversationId) return
        reloadCurrentData(1)
    }

    private fun onMessageEvent(dto: CsgMessagingEventDTO) {
        if (dto.conversationId != conversationId) return
        // Modifier 0 reloads exactly the count already loaded.
        reloadCurrentData(0)
    }

    internal fun appendMessages(list: List<CsgMessage>) {
        // An empty page adds nothing and does not notify the listener.
        if (list.isEmpty()) return
        messages.addAll(list)
        messagesListener?.invoke(messages)
    }

    /**
     * Replaces the whole list from the start, sized to the current count plus modifier, e.g. 30
     * loaded and one created message reloads 31. Selected items (by type and id) stay selected.
     */
    private fun reloadCurrentData(modifier: Int) = launch {
        val loadedMessages = messagingService.loadMessages(
            conversationId, offset = 0, limit = messages.size + modifier
        )

        // The selection is captured as (type, id) pairs before the clear, then matched against the
        // loaded items.
        val selected = messages.filter { it.isSelected() }.map { it.type to it.id }
        messages.clear()
        messages.addAll(loadedMessages.onEach { it.setSelected(it.type to it.id in selected) })
        messagesListener?.invoke(messages)
    }

    internal suspend fun fetch() {
        // The offset equals the loaded count, so each page starts directly after the current list.
        val items = messagingService.loadMessages(
            conversationId, offset = messages.size, limit = pageSize
        )

        appendMessages(items)
    }

    internal suspend fun initialFetch() {
        val scrollPosition = scrollPositionPersistence.findScrollPosition(conversationId)
        // With no saved position, index 0 is used.
        val scrollPositionIndex = scrollPosition?.start ?: 0

        // At least pageSize, and large enough to include the saved scroll index and last unread
        // index, e.g. index 45 loads 46.
        val limit = maxOf(
            scrollPositionIndex + 1,
            maxOf(
                (messagingService.findLastUnreadIndex(conversationId) ?: 0) + 1,
                pageSize
            )
        )
        // This loads from offset 0 and appends, so it belongs before any fetch, while messages is
        // still empty.
        val items = messagingService.loadMessages(conversationId, offset = 0, limit = limit)

        appendMessages(items)
    }
}
