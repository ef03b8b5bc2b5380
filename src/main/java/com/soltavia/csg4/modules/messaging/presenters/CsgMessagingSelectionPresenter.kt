/*
 * Tracks which messages in one conversation are selected and turns that selection into copy,
 * forward, export and delete actions. Selection lives on each CsgMessage through setSelected and
 * setSelectionMode; onMessageClick and selectMessage change it, post the enablement flags into
 * parameters and ask the view to redraw the changed rows through itemUpdateRequestListener. Both
 * listeners must be assigned before any selection change, because their defaults throw. Each
 * action reads the current selection by filtering the list it is given, and copy and export end by
 * clearing the selection. Deletes and forwards run as coroutines launched in the scope built from
 * the given context.
 */
package com.soltavia.csg4.modules.messaging.presenters

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.modules.messaging.parameters.CsgMessagingSelectionParameters
import com.soltavia.csg4.services.attachment.CsgAttachmentExportCommand
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgKeyExchangeMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO
import com.soltavia.csg4.services.messaging.send.persistence.CsgForwardMessagePersistence
import com.soltavia.csg4.services.messaging.send.request.CsgForwardMessageRequest
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.utils.CsgSystemProperties
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessageApiItem
import java.io.InvalidClassException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The coroutineContext passed in becomes the scope that every launch below runs in.
 */
class CsgMessagingSelectionPresenter(
    private val conversationId: Long,
    private val context: Context,
    coroutineContext: CoroutineContext
) : KoinComponent, CoroutineScope by CoroutineScope(coroutineContext) {

    private val systemProperties: CsgSystemProperties by inject()
    private val messagingService: CsgMessagingService by inject()
    private val attachmentService: CsgAttachmentService by inject()
    private val navigationIntents: CsgNavigationIntents by inject()
    private val permissionService: CsgPermissionsService by inject()
    private val sendRequestFactory: CsgSendRequestFactory by inject()
    private val exportCommand: CsgAttachmentExportCommand by inject()
    private val conversationService: CsgConversationService by inject()
    /**
     * Read once at construction, so if it is false, export stays disabled for the life of this
     * presenter.
     */
    private val fileSharingEnabled = systemProperties.isExternalContentEnabled()

    private val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    val parameters = CsgMessagingSelectionParameters()

    var selectionMode = false
    /**
     * The throwing default makes a missing listener fail on the first redraw request instead of
     * being silently ignored.
     */
    var itemUpdateRequestListener: (List<Long>) -> Unit = { throw IllegalStateException("listener must be set") }
    var callButtonsVisibilityRequestListener: (Boolean) -> Unit = { throw IllegalStateException("listener must be set") }

    fun onCopyClick(messages: List<CsgConversationItem>) {
        // Sorting by timestamp gives chronological clipboard text whatever the list order, e.g.
        // texts at t=5 "b" and t=2 "a" copy as "a\nb". getItemText throws for non-text items, so
        // this relies on copy being enabled only when isCopyable holds.
        val text = filterSelectedItems(messages)
            .sortedBy { it.timestamp() }
            .joinToString("\n") { getItemText(it) }
        // The clip label is this presenter's toString value; only the text is meant to be pasted.
        val clipData = ClipData.newPlainText(this@CsgMessagingSelectionPresenter.toString(), text)
        clipboardManager.setPrimaryClip(clipData)
        clearSelection(messages)
    }

    /**
     * Unlike copy and export, this leaves the selection in place afterwards.
     */
    fun onContactSelectionResult(messages: List<CsgConversationItem>, contactIds: IntArray) {
        val selected = filterSelectedItems(messages).toMutableList()
        selected.sortBy { it.timestamp() }
        // Key exchange and other item types are skipped. Work starts in timestamp order, but every
        // message and contact pair gets its own coroutine, so two messages sent to three contacts
        // start six sends.
        selected.forEach {
            if (it is CsgTextMessageDTO) {
                forwardMessage(contactIds, it)
            } else if (it is CsgAttachmentMessage) {
                forwardAttachment(contactIds, it)
            }
        }
    }

    suspend fun onExportClick(messages: List<CsgConversationItem>) {
        val target = filterSelectedItems(messages)

        // Repeats the enablement check, so a call with a non-exportable selection returns silently
        // without asking for permission.
        if (!canExportAttachments(target)) {
            return
        }

        // Suspends until the permission result is known; both storage permissions are requested
        // together.
        val permissionGranted = permissionService.requireAsync(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        if (!permissionGranted) {
            parameters.errorMessage.postValue(R.string.permission_denied_storage)
            return
        }

        parameters.infoMessage.postValue(R.string.exporting_attachments)

        // Attachments are exported one after another, and the selection is cleared only after the
        // last one finishes.
        withContext(coroutineContext) {
            target.forEach {
                val attachment = attachmentService.getAttachment(it.id)
                exportCommand.exportAttachment(attachment)
            }
        }

        clearSelection(messages)
        parameters.infoMessage.postValue(R.string.exported)
    }

    fun onDeleteClick(messages: List<CsgConversationItem>) {
        val selected = filterSelectedItems(messages)
        // The selection is captured before launching, so the delete acts on what was selected at
        // click time.
        launch {
            messagingService.deleteMessages(selected, conversationId)
        }
    }

    /**
     * Key exchange messages count as text here, so they can be copied but are not forwarded.
     */
    private fun getItemText(item: CsgConversationItem) = when(item) {
        is CsgTextMessageDTO -> item.text
        is CsgKeyExchangeMessageDTO -> item.text
        else -> throw InvalidClassException("Cannot copy item of type ${item.javaClass.simpleName}")
    }

    private fun isCopyable(items: List<CsgConversationItem>): Boolean {
        return items.all { it is CsgTextMessageDTO || it is CsgKeyExchangeMessageDTO }
    }

    // incoming attachments must be downloaded, outgoing ones must be sent
    private fun isAttachmentReady(item: CsgAttachmentMessage): Boolean {
        // An incoming attachment in any status other than DOWNLOADED is rejected even if its
        // message status is a sent state.
        if (item.isIncoming() && item.attachmentStatus() != DbAttachmentStatus.DOWNLOADED) {
            return false
        }

        if (!item.isIncoming() && !item.messageStatus().isSentState) {
            return false
        }

        return true
    }

    private fun isForwardable(items: List<CsgConversationItem>): Boolean {
        return items.all {
            it is CsgTextMessageDTO || (it is CsgAttachmentMessage && isAttachmentReady(it))
        }
    }

    /**
     * Because all returns true on an empty list, an empty selection counts as exportable whenever
     * file sharing is enabled; the same holds for isCopyable and isForwardable.
     */
    private fun canExportAttachments(items: List<CsgConversationItem>): Boolean {
        return fileSharingEnabled && items.all { it is CsgAttachmentMessage && isAttachmentReady(it) }
    }

    private fun updateActionButtons(selected: List<CsgConversationItem>) {
        // Every flag is recomputed from the whole current selection, not just the item that
        // changed.
        parameters.actionButtonsVisible.postValue(true)
        parameters.copyEnabled.postValue(isCopyable(selected))
        parameters.forwardEnabled.postValue(isForwardable(selected))
        parameters.exportEnabled.postValue(canExportAttachments(selected))
    }

    fun onMessageClick(messages: List<CsgConversationItem>, selected: CsgMessage) {
        // Deselecting the last selected message leaves selection mode through clearSelection,
        // which redraws every row; otherwise only the clicked row is redrawn.
        if (selected.isSelected()) {
            selected.setSelected(false)
            val selectedItems = filterSelectedItems(messages)
            if (selectedItems.isEmpty()) {
                clearSelection(messages)
            } else {
                updateActionButtons(selectedItems)
                notifyItemUpdate(listOf(selected))
            }
        } else {
            // The row is redrawn before the flags are recomputed here, while the deselect branch
            // does it the other way round.
            selected.setSelected(true)
            notifyItemUpdate(listOf(selected))
            updateActionButtons(filterSelectedItems(messages))
        }
    }

    private fun notifyItemUpdate(messages: List<CsgMessage>) {
        itemUpdateRequestListener(messages.map { it.messageId() })
    }

    private fun clearSelection(messages: List<CsgConversationItem>) {
        // Must be set before applySelectionState, which uses it to clear every item's selected
        // flag.
        selectionMode = false
        applySelectionState(messages)

        parameters.copyEnabled.postValue(false)
        parameters.actionButtonsVisible.postValue(false)
        parameters.exportEnabled.postValue(false)
        parameters.forwardEnabled.postValue(false)
        parameters.selectionBarVisible.postValue(false)

        // Call buttons come back only when selection ends; this presenter never hides them itself.
        callButtonsVisibilityRequestListener(true)
    }

    private fun applySelectionState(messages: List<CsgConversationItem>) {
        val target = messages.filterIsInstance<CsgMessage>()
        target.forEach {
            it.setSelectionMode(selectionMode)
            // With selectionMode true, existing selections are kept; with false, every message
            // becomes unselected, since the and-expression is false.
            it.setSelected(selectionMode && it.isSelected())
        }
        notifyItemUpdate(target)
    }

    /**
     * Marks one message as selected and refreshes the flags, but leaves selectionMode and the
     * selection bar unchanged.
     */
    fun selectMessage(messages: List<CsgConversationItem>, message: CsgMessage) {
        message.setSelected(true)
        notifyItemUpdate(listOf(message))
        updateActionButtons(filterSelectedItems(messages))
    }

    /**
     * Items that are not CsgMessage can never be selected and are dropped here.
     */
    private fun filterSelectedItems(messages: List<CsgConversationItem>) = messages
        .filterIsInstance<CsgMessage>().filter { it.isSelected() }

    private fun forwardMessage(contactIds: IntArray, textMessage: CsgTextMessageDTO) {
        contactIds.forEach { contactId ->
            launch {
                // The IntArray contact id is widened to Long and resolved to that contact's
                // conversation before sending.
                val conversation = conversationService.getConversation(contactId.toLong())
                messagingService.send(sendRequestFactory.createTextRequest(textMessage.text, conversation.id))
            }
        }
    }

    private fun forwardAttachment(contactIds: IntArray, attachment: CsgAttachmentMessage) {
        contactIds.forEach { contactId ->
            launch {
                val conversation = conversationService.getConversation(contactId.toLong())
                // The stored attachment record is loaded by the message id and paired with the
                // target conversation id, so the forward request is built from persisted data
                // rather than from the DTO.
                val dbItem: DbMessageApiItem = sendRequestFactory.storageAgent.attachmentDao.load(attachment.id)
                val forwardMessagePersistence = CsgForwardMessagePersistence(
                    dbItem,
                    conversation.id
                )
                messagingService.send(CsgForwardMessageRequest(forwardMessagePersistence))
            }
        }
    }
}
