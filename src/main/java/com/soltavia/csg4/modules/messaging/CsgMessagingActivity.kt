/*
 * Wires a chat screen together. onCreate resolves the contact and its conversation, then asks Koin
 * for a list data source and for scroll and selection presenters keyed by that conversation, and
 * later for an audio presenter. Messages flow from the data source's listener into the inner
 * Adapter, scroll positions flow to the scroll presenter, which asks for more fetches, and taps
 * and long presses go to the selection presenter, whose LiveData drives the selection bar. Text
 * and picked attachments go to the messaging service as requests built by the send request
 * factory, all launched on the activity's own main-thread coroutine scope, which onDestroy cancels
 * after releasing the data source and the scroll and audio presenters.
 */
package com.soltavia.csg4.modules.messaging

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.soltavia.csg4.CsgConversationOperations
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.ScrollPosition
import com.soltavia.csg4.modules.messaging.helpers.CsgMessagingActivityResultProcessor
import com.soltavia.csg4.modules.messaging.helpers.CsgMessagingIntentCreator
import com.soltavia.csg4.modules.messaging.holder.CsgMessageRowViewHolder
import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingScrollPresenter
import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingSelectionPresenter
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.CsgConversation
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgKeyExchangeMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import kotlinx.coroutines.CoroutineScope
import android.view.MotionEvent
import android.widget.TextView
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.soltavia.csg4.modules.messaging.presenters.BottomContainer
import com.soltavia.csg4.modules.messaging.presenters.CsgAudioMessagingPresenter
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.parameter.parametersOf

/**
 * A chat with one contact (extra CONTACT_ID): its messages, newest first and paged by the list
 * data source, a text field that sends, the attachment selector, and selection by long press.
 */
class CsgMessagingActivity : AppCompatActivity(), KoinComponent, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main) {

    private val contactService: CsgContactService by inject()
    private val conversationService: CsgConversationService by inject()
    private val messagingService: CsgMessagingService by inject()
    private val sendRequestFactory: CsgSendRequestFactory by inject()
    private val intentCreator: CsgMessagingIntentCreator by inject()
    private val resultProcessor: CsgMessagingActivityResultProcessor by inject()
    private val conversationOperations: CsgConversationOperations by inject()
    private val mediaOperations: CsgMediaOperations by inject()

    /**
     * Assigned once in onCreate and readable from outside; any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var conversation: CsgConversation
        private set
    private lateinit var dataSource: CsgMessagingListDataSource
    private lateinit var scrollPresenter: CsgMessagingScrollPresenter
    private lateinit var selectionPresenter: CsgMessagingSelectionPresenter
    /**
     * Built with the activity so the listeners set in onCreate can refer to it; its items are
     * replaced as a whole by the data source listener.
     */
    private val adapter = Adapter()
    /**
     * Set in setUpVoiceNotes, which onCreate calls; bindPlayButton, onPause and onDestroy read it.
     */
    private lateinit var audioPresenter: CsgAudioMessagingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csg_messaging)
        // A missing extra yields -1, which is still passed to both lookups.
        val contactId = intent.getLongExtra(CONTACT_ID, -1L)
        title = contactService.findContactById(contactId)?.displayName
        conversation = conversationService.getConversation(contactId)

        // The three Koin lookups need conversation set first, since each takes its id; the
        // presenters also receive this scope's coroutineContext, whose SupervisorJob is the one
        // cancel() in onDestroy cancels.
        dataSource = get { parametersOf(conversation.id) }
        scrollPresenter = get { parametersOf(conversation, coroutineContext) }
        selectionPresenter = get { parametersOf(conversation.id, this, coroutineContext) }

        val list = findViewById<RecyclerView>(R.id.csg_messaging_list)
        // reverseLayout puts position 0 at the bottom, so the newest message sits just above the
        // input and older pages grow upwards.
        val layoutManager = LinearLayoutManager(this).apply { reverseLayout = true }
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Called on every scroll step and after layout changes; with the reverse layout
                // the first visible position is the lowest row on screen, e.g. rows 0 to 9 showing
                // give ScrollPosition(0, 9), and an empty list reports RecyclerView.NO_POSITION
                // (-1).
                scrollPresenter.onScrollPositionChanged(
                    ScrollPosition(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition()), adapter.items)
            }
        })

        // The snapshot is taken on the calling thread, so later changes to the data source's list
        // cannot alter what the adapter holds; runOnUiThread runs at once on the main thread and
        // posts otherwise.
        dataSource.messagesListener = { messages ->
            val copy = messages.toList()
            runOnUiThread { adapter.items = copy; adapter.notifyDataSetChanged() }
        }
        // Each request starts a separate fetch coroutine on this scope.
        scrollPresenter.fetchMoreRequestListener = { launch { dataSource.fetch() } }
        // Every row is rebound because each row's checkbox and overlay depend on its message's
        // selection flags.
        selectionPresenter.itemUpdateRequestListener = { runOnUiThread { adapter.notifyDataSetChanged() } }
        selectionPresenter.callButtonsVisibilityRequestListener = { }
        // Observers tied to this lifecycle get the current value and later updates only while the
        // activity is at least started.
        selectionPresenter.parameters.actionButtonsVisible.observe(this) {
            findViewById<View>(R.id.csg_messaging_selection_bar).visibility = if (it) View.VISIBLE else View.GONE
        }
        selectionPresenter.parameters.copyEnabled.observe(this) { findViewById<View>(R.id.csg_messaging_copy).isEnabled = it }
        // Copy and delete hand the presenter the whole current list, not only the selected rows.
        findViewById<View>(R.id.csg_messaging_copy).setOnClickListener { selectionPresenter.onCopyClick(adapter.items) }
        findViewById<View>(R.id.csg_messaging_delete).setOnClickListener { selectionPresenter.onDeleteClick(adapter.items) }

        val input = findViewById<EditText>(R.id.csg_messaging_input)
        findViewById<View>(R.id.csg_messaging_send).setOnClickListener {
            val text = input.text.toString()
            // Empty or whitespace-only input, e.g. "  ", sends nothing and leaves the field as it
            // is.
            if (text.isBlank()) return@setOnClickListener
            // The text is captured before the field is cleared, so the coroutine sends exactly
            // what was typed.
            input.text = null
            launch { messagingService.send(sendRequestFactory.createTextRequest(text, conversation.id)) }
        }

        val selector = findViewById<CsgAttachmentSelectorView>(R.id.csg_messaging_attachment_selector)
        // The attach button and the selector's own close both flip the same visibility.
        findViewById<View>(R.id.csg_messaging_attach).setOnClickListener { selector.toggleVisibility() }
        selector.onCloseListener = { selector.toggleVisibility() }
        // The request code is the picked type's ordinal, which onActivityResult compares with
        // CAMERA; REQUEST_FORWARD must stay outside the range of those ordinals.
        selector.onSelectListener = { type ->
            startActivityForResult(intentCreator.createIntent(type, this), type.ordinal)
        }

        // Both setups read lateinit fields assigned above, so they must follow the presenter
        // lookups.
        setUpVoiceNotes()
        setUpForwardAndExport()
        // One coroutine keeps the order: the unread lookup and the scroll run only after
        // initialFetch returns.
        launch {
            dataSource.initialFetch()
            // Read state: the list opens at the oldest unread message, and rows are marked read
            // once that one has been on screen.
            val snapIndex = messagingService.findLastUnreadIndex(conversation.id) ?: 0
            // Set before scrollToPosition, whose layout pass produces the onScrolled calls that
            // reach the presenter; with nothing unread the index is 0, the newest row.
            scrollPresenter.pendingSnapIndex = snapIndex
            layoutManager.scrollToPosition(snapIndex)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forward results are handled first and check their own result code; every other request
        // code is an attachment pick.
        if (requestCode == REQUEST_FORWARD) return onForwardResult(resultCode, data)
        if (resultCode != RESULT_OK) return
        // The camera result has no data, so its single URI is the one saved when the camera intent
        // was built, and no saved URI gives an empty list; other picks read their URIs from the
        // result, and a null result gives none.
        val uris = if (requestCode == AttachmentSelectType.CAMERA.ordinal) listOfNotNull(intentCreator.cameraOutputUri)
                   else data?.let { resultProcessor.getUrisFromIntent(it) } ?: emptyList()
        val results = resultProcessor.processUris(uris)
        // One toast covers any number of failures, e.g. three picks with failed = 1 show one toast
        // while the remaining infos are still sent.
        if (results.failed > 0) Toast.makeText(this, R.string.cannot_open_file, Toast.LENGTH_SHORT).show()
        // Images without a chosen quality go at full quality.
        launch {
            (results.preparedInfo + results.unpreparedInfo).forEach {
                // Prepared infos go before unprepared ones, each group in list order, from a
                // single coroutine.
                messagingService.send(sendRequestFactory.createAttachmentRequest(it.mimeType, it.uri, conversation.id, it.quality ?: 1F))
            }
        }
    }

    //region Voice notes: the record control (press, slide up to lock, slide left to cancel,
    // release to send or preview) and audio rows that play
    private fun setUpVoiceNotes() {
        // Needs conversation already set; the presenter also receives this activity.
        audioPresenter = get { parametersOf(conversation.id, this) }
        val recordBar = findViewById<View>(R.id.csg_messaging_record_bar)
        val previewBar = findViewById<View>(R.id.csg_messaging_preview_bar)
        // VOICE_NOTE_RECORD shows only the record bar, VOICE_NOTE_PREVIEW only the preview bar,
        // and CHAT hides both.
        audioPresenter.bottomContainerVisibilityRequestListener = { container ->
            runOnUiThread {
                recordBar.visibility = if (container == BottomContainer.VOICE_NOTE_RECORD) View.VISIBLE else View.GONE
                previewBar.visibility = if (container == BottomContainer.VOICE_NOTE_PREVIEW) View.VISIBLE else View.GONE
            }
        }
        val parameters = audioPresenter.parameters
        val stop = findViewById<View>(R.id.csg_messaging_record_stop)
        parameters.recordingTime.observe(this) { findViewById<TextView>(R.id.csg_messaging_record_time).text = it }
        // actionText holds a string resource id, hence setText with an Int.
        parameters.actionText.observe(this) { findViewById<TextView>(R.id.csg_messaging_record_action).setText(it) }
        parameters.recordingLocked.observe(this) { stop.visibility = if (it) View.VISIBLE else View.GONE }
        parameters.errorMessage.observe(this) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        // A cancelled recording hides the record bar here directly; a false value leaves it alone.
        parameters.recordingCancelled.observe(this) { if (it) recordBar.visibility = View.GONE }
        findViewById<View>(R.id.csg_messaging_record_action).setOnClickListener {
            // A tap on the action text does nothing unless recording is locked.
            if (parameters.recordingLocked.value == true) launch { audioPresenter.stopRecording(true, false) }
        }
        stop.setOnClickListener { launch { audioPresenter.stopRecording(false, false) } }
        findViewById<View>(R.id.csg_messaging_preview_send).setOnClickListener { launch { audioPresenter.onVoiceNotePreviewSendClick() } }
        findViewById<View>(R.id.csg_messaging_preview_discard).setOnClickListener { audioPresenter.clearPreview() }
        findViewById<View>(R.id.csg_messaging_record).setOnTouchListener { view, event ->
            val type = when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> CsgMessagingRecordTouchEventType.PRESS
                MotionEvent.ACTION_MOVE -> CsgMessagingRecordTouchEventType.MOVE
                MotionEvent.ACTION_UP -> CsgMessagingRecordTouchEventType.RELEASE
                else -> return@setOnTouchListener false
            }
            val location = when {
                // Event coordinates are relative to the button, and the cancel test runs first, so
                // a finger far left and far up counts as cancel; e.g. with width and height 100
                // px, x = -150 gives CANCEL_AREA, while x = -50 and y = -120 give LOCK_AREA.
                event.x < -view.width -> CsgMessagingRecordTouchEventLocation.CANCEL_AREA
                event.y < -view.height -> CsgMessagingRecordTouchEventLocation.LOCK_AREA
                else -> CsgMessagingRecordTouchEventLocation.RECORD_AREA
            }
            launch { audioPresenter.onRecordTouchEvent(CsgMessagingRecordTouchEvent(type, location)) }
            // Returning true consumes the gesture, so the later MOVE and UP events keep arriving
            // here.
            true
        }
    }

    private fun bindPlayButton(holder: CsgMessageRowViewHolder, message: CsgMessage) {
        val play = holder.itemView.findViewById<View>(R.id.csg_message_play)
        // Only audio messages show the button; the listener is set on every bind because holders
        // are reused.
        play.visibility = if (message is CsgAudioMessageDTO) View.VISIBLE else View.GONE
        play.setOnClickListener { audioPresenter.setPlayableAudio(message as CsgAudioMessageDTO) }
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, in this scope, so it is cancelled with the scope if the activity is
        // destroyed first.
        launch { audioPresenter.onActivityPaused() }
    }
    //endregion

    //region Forward (to contacts picked on the contact select screen) and export of a selection
    private fun setUpForwardAndExport() {
        val parameters = selectionPresenter.parameters
        val forward = findViewById<View>(R.id.csg_messaging_forward)
        val export = findViewById<View>(R.id.csg_messaging_export)
        // Enabled states follow the presenter; its messages arrive as string resource ids and are
        // shown as toasts.
        parameters.forwardEnabled.observe(this) { forward.isEnabled = it }
        parameters.exportEnabled.observe(this) { export.isEnabled = it }
        parameters.infoMessage.observe(this) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        parameters.errorMessage.observe(this) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        // REQUEST_FORWARD lets onActivityResult route the answer to onForwardResult.
        forward.setOnClickListener { startActivityForResult(Intent(this, CsgContactSelectActivity::class.java), REQUEST_FORWARD) }
        export.setOnClickListener { launch { selectionPresenter.onExportClick(adapter.items) } }
    }

    private fun onForwardResult(resultCode: Int, data: Intent?) {
        // The picked contacts arrive as char sequences under the key CONTACT_UID_LIST.
        val uids = data?.getCharSequenceArrayListExtra("CONTACT_UID_LIST")
        if (resultCode != RESULT_OK || uids == null) return
        // Uids with no matching contact are dropped, e.g. three uids with one unknown give an
        // array of two ids, each converted to Int.
        val contactIds = uids.mapNotNull { contactService.findByUid(it.toString())?.id?.toInt() }
        selectionPresenter.onContactSelectionResult(adapter.items, contactIds.toIntArray())
    }
    //endregion

    override fun onDestroy() {
        // The data source and presenters are released before cancel() stops every coroutine still
        // running in this scope, and super.onDestroy comes last.
        dataSource.onDestroy()
        scrollPresenter.onDestroy()
        audioPresenter.onDestroy()
        cancel()
        super.onDestroy()
    }

    /**
     * Builds the body text by message type; attachments without a filename and any other type show
     * an empty body.
     */
    private fun describe(message: CsgMessage): String = when (message) {
        is CsgTextMessageDTO -> message.text
        is CsgKeyExchangeMessageDTO -> message.text
        is CsgCallMessageDTO -> conversationOperations.getCallSummary(message)
        is CsgAttachmentMessage -> message.attachment.filename ?: ""
        else -> ""
    }

    inner class Adapter : RecyclerView.Adapter<CsgMessageRowViewHolder>() {
        /**
         * Replaced as a whole by the data source listener, and read by the click handlers and
         * presenter calls.
         */
        var items: List<CsgMessage> = emptyList()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CsgMessageRowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.csg_message_item, parent, false))

        override fun onBindViewHolder(holder: CsgMessageRowViewHolder, position: Int) {
            val message = items[position]
            // Clears the previous message's text and listeners before the new ones are set.
            holder.recycle()
            holder.bodyText.text = describe(message)
            // Shows the time only, in the device's locale and its 12 or 24 hour setting.
            holder.timestampText.text = DateFormat.getTimeFormat(this@CsgMessagingActivity).format(message.timestamp())
            // Outgoing rows are mirrored by the right-to-left direction; incoming rows keep
            // left-to-right.
            holder.rootLayout.layoutDirection = if (message.incoming) View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL
            // The checkbox shows on every row while selection mode is on, and it is checked only
            // on selected rows.
            holder.selectionCheckBox.visibility = if (message.isSelectionMode() || message.isSelected()) View.VISIBLE else View.GONE
            holder.selectionCheckBox.isChecked = message.isSelected()
            holder.selectionOverlay.visibility = if (message.isSelected()) View.VISIBLE else View.GONE
            // A long press always goes to the presenter and is consumed.
            holder.itemView.setOnLongClickListener { selectionPresenter.selectMessage(items, message); true }
            holder.itemView.setOnClickListener {
                // While any row is selected, a tap changes the selection instead of opening
                // anything.
                if (items.any { it.isSelected() }) selectionPresenter.onMessageClick(items, message)
                // A tap outside selection opens a stored attachment (image view, video player, file chooser).
                else if (message is CsgAttachmentMessage && message.attachmentStatus() == DbAttachmentStatus.DOWNLOADED)
                    mediaOperations.openAttachment(message.attachment, this@CsgMessagingActivity)
            }
            bindPlayButton(holder, message)
        }
    }

    companion object {
        const val CONTACT_ID = "CONTACT_ID"
        /**
         * Kept apart from the attachment request codes, which are enum ordinals.
         */
        const val REQUEST_FORWARD = 1050
    }
}
