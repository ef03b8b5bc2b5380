/*
 * Turns scroll positions in one conversation's message list into effects: it saves the position,
 * asks for more items near the end, tracks whether the list is scrolled past the top, and queues
 * visible unread messages for read-state updates. Whether more can be fetched combines the
 * past-top flag with the conversation's unread count. That count is refreshed by a
 * conversation-updated listener added in init and removed in onDestroy. Flag changes and scroll
 * requests are posted through the parameters object.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.ScrollPosition
import com.soltavia.csg4.modules.messaging.CsgMessagingScrollPositionPersistence
import com.soltavia.csg4.modules.messaging.parameters.CsgMessagingScrollParameters
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversation
import com.soltavia.csg4.services.conversation.CsgConversationEvent
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgMessage

import kotlinx.coroutines.CoroutineScope

import org.koin.core.KoinComponent
import org.koin.core.inject

import kotlin.coroutines.CoroutineContext

/**
 * Number of items at the top of the list; once the first visible position
 * lies beyond them, the list counts as scrolled past the top.
 */
private const val INITIAL_LOAD_COUNT = 3

/**
 * More items are requested once the last visible position is within this
 * many items of the end of the list.
 */
private const val LOAD_MORE_FETCH_THRESHOLD = 3

class CsgMessagingScrollPresenter(
    csgConversation: CsgConversation,
    coroutineContext: CoroutineContext
) : KoinComponent, CoroutineScope {
    private val scope = CoroutineScope(coroutineContext)
    private val parameters = CsgMessagingScrollParameters()
    private val scrollPositionPersistence by inject<CsgMessagingScrollPositionPersistence>()
    private val conversationService by inject<CsgConversationService>()
    private val stateUpdaterFactory by inject<CsgMessageReadStateUpdaterFactory>()
    private val readStateUpdater = stateUpdaterFactory.create(csgConversation.id, coroutineContext)
    private var isPastTop = false
    private var canFetchMore = false
    private var conversation = csgConversation
    /**
     * Stored once so the same object is passed to both addListener and removeListener.
     */
    private val conversationListener = this::onConversationUpdated
    /**
     * The default throws, so this must be assigned before any scroll event reaches the end
     * threshold.
     */
    var fetchMoreRequestListener: () -> Unit = { throw IllegalStateException("fetchMoreRequestListener must be set") }
    /**
     * Queuing of read states stays off until this index has appeared within a visible range.
     */
    var pendingSnapIndex: Int? = null
    private var hasSnapped: Boolean = false

    init {
        (conversationService as ConversationServiceImpl).addListener(CsgConversationEvent.CONV_UPDATED, conversationListener)
    }

    /**
     * Must be called to unregister the listener added in init.
     */
    fun onDestroy() {
        (conversationService as ConversationServiceImpl).removeListener(CsgConversationEvent.CONV_UPDATED, conversationListener)
    }

    private fun onConversationUpdated(conv: CsgConversation) {
        if (conversation.id == conv.id) {
            conversation = conv
            updateCanFetchMore()
        }
    }

    fun onScrollPositionChanged(newScrollPosition: ScrollPosition, currentMessageList: List<CsgConversationItem>) {
        // A start of -1 skips everything: nothing is saved, fetched or queued.
        if (newScrollPosition.start == -1) return

        scrollPositionPersistence.positions[conversation.id] = newScrollPosition

        // fetch more when nearing the end of the list
        if (newScrollPosition.end >= (currentMessageList.size - LOAD_MORE_FETCH_THRESHOLD)) {
            // Example: with 20 items the request fires once end reaches 17, and again on every
            // later event while end stays at 17 or more.
            fetchMoreRequestListener.invoke()
        }

        // With INITIAL_LOAD_COUNT 3, a start of 3 or more is past the top, and a start from 0 to 2
        // is not.
        val areMessagesHidden = newScrollPosition.start > (INITIAL_LOAD_COUNT - 1)

        // Only changes are posted, and canFetchMore is recomputed because it depends on isPastTop.
        if (areMessagesHidden != isPastTop) {
            isPastTop = areMessagesHidden
            parameters.pastTop.postValue(isPastTop)
            updateCanFetchMore()
        }

        // Once set, hasSnapped is never reset, so later events queue read states even after the
        // snap index leaves the view.
        pendingSnapIndex?.let { snapIndex ->
            if (!hasSnapped && snapIndex in newScrollPosition.start..newScrollPosition.end) {
                hasSnapped = true
            }
        }

        // Items that are not messages, and messages already read, are dropped before queuing.
        if (hasSnapped) {
            // Both ends are visible rows. Example: start 2 and end 5 queue items 2, 3, 4 and 5.
            readStateUpdater.queueReadState(currentMessageList
                .subList(newScrollPosition.start, newScrollPosition.end + 1)
                .filterIsInstance<CsgMessage>()
                .filterNot { it.isRead() }
            )
        }
    }

    fun scrollToTop() {
        requestScroll(0, CsgMessagingScrollRequestType.SMOOTH, 0)
    }

    private fun updateCanFetchMore() {
        // Example: past the top with 2 unread gives true, while being at the top or having 0
        // unread gives false.
        val canFetchMore = isPastTop && conversation.unreadCount > 0
        if (canFetchMore != this.canFetchMore) {
            this.canFetchMore = canFetchMore
            parameters.canFetchMore.postValue(canFetchMore)
        }
    }

    fun requestScroll(position: Int, type: CsgMessagingScrollRequestType, offset: Int) {
        parameters.scrollRequest.postValue(CsgMessagingScrollRequest(position, type, offset))
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
