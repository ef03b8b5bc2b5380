/*
 * These tests exercise the messaging screen under Robolectric: voice notes, forwarding, export,
 * read state and read receipts. A MediaRecorder shadow writes the fixed VOICE bytes whenever
 * recording starts and keeps the newest recorder in a top-level variable, so a test can fire its
 * error listener and compare what reaches the vault. The voice-note class uses the shared chat
 * fixture. The other class stores a signed-in account, creates contacts, and inserts messages or
 * encrypted attachments straight into the database; its read-receipt test starts its own server
 * and signs in through the sign-in screen. Top-level helpers dispatch touches, find rows by
 * scrolling until a holder exists, pick a contact, and poll the main looper.
 */
package com.soltavia.csg4.modules.messaging

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.prireto.sc3.activities.AttachmentViewActivity
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessage
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.soltavia.csg4.modules.messaging.presenters.CsgAudioMessagingPresenter
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContactOrigin
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO
import com.soltavia.csg4.services.messaging.loader.insertItem
import com.soltavia.csg4.utils.CsgNavigationUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.StandInServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.Base64
import java.util.Date

/** The device's microphone: what it records is the bytes of [VOICE]; the last one started is [microphone]. */
@Implements(MediaRecorder::class)
class CsgTestMicrophone : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        // super.start runs first so the shadow still records its usual start. Then the file at the
        // output path that the app configured is overwritten with VOICE, so the recording always
        // holds exactly those bytes, whatever encoding the app chose.
        super.start()
        File(outputPath).writeBytes(VOICE)
        microphone = this
    }
}

/**
 * This stays null until a recording starts, and each later start replaces it, so it refers to the
 * newest recorder.
 */
var microphone: CsgTestMicrophone? = null

/**
 * These are 4000 bytes in a fixed repeating pattern, used both as recorded audio and as the
 * content of the attachments the tests insert.
 */
val VOICE = ByteArray(4000) { (it % 97).toByte() }

/**
 * These are getters, not stored values, so each use reads the application and provider of the test
 * that is currently running.
 */
private val app get() = RuntimeEnvironment.getApplication()
private val csg get() = CsgProvider.instance

/** Through the messaging screen, in a signed-in app of its own: a voice note sent through the vault to Bob and played (E4, E5). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CsgTestMicrophone::class])
class CsgMessagingVoiceNoteTest {
    private val bobsChat = CsgChatWithBob()

    @After
    fun stop() = bobsChat.stop()

    @Test
    fun voiceNoteRecordedLockedPreviewedSentAndPlayedFromItsRow() = with(bobsChat) {
        // The permission is granted up front so that pressing the record button can start
        // recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val played = mutableListOf<DataSource>()
        // Every data source the player is given is collected in played, and each one is reported
        // as 3000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(3000, 0) }
        val chat = signInAndOpenChat()
        val record = chat.v(R.id.csg_messaging_record)

        // Press, and the recorder fails: it is stopped and released, and the audio focus given back.
        touch(record, MotionEvent.ACTION_DOWN, 0f)
        waitFor { chat.v(R.id.csg_messaging_record_bar).isShown }
        // This calls the recorder's own error listener with the unknown-error code, just as the
        // platform would report a failure.
        microphone!!.errorListener.onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0)
        waitFor { !chat.v(R.id.csg_messaging_record_bar).isShown }
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, microphone!!.state)
        // A non-null lastAbandonedAudioFocusListener means abandonAudioFocus was called.
        assertTrue(shadowOf(app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusListener != null)

        // Press and slide left: cancelled, nothing sent.
        touch(record, MotionEvent.ACTION_DOWN, 0f)
        waitFor { chat.v(R.id.csg_messaging_record_bar).isShown }
        // The move goes far to the left, well past the view's bounds.
        touch(record, MotionEvent.ACTION_MOVE, -10_000f, 0f)
        waitFor { !chat.v(R.id.csg_messaging_record_bar).isShown }

        // Press, slide up to lock, stop after 1.5 s: previewed, then sent.
        touch(record, MotionEvent.ACTION_DOWN, 0f)
        // The move goes far upward instead, which locks the recording so the finger can be lifted.
        touch(record, MotionEvent.ACTION_MOVE, 0f, -10_000f)
        waitFor { chat.v(R.id.csg_messaging_record_stop).isShown }
        val started = System.currentTimeMillis()
        // The wait runs in real time while the looper is polled, and goes just past 1.6 s so the
        // recording is longer than the 1.5 s named above.
        waitFor { System.currentTimeMillis() - started > 1600 }
        chat.v(R.id.csg_messaging_record_stop).performClick()
        waitFor { chat.v(R.id.csg_messaging_preview_bar).isShown }
        // By the time the preview shows, stopping has already released the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, microphone!!.state)
        chat.v(R.id.csg_messaging_preview_send).performClick()

        // Bob's device: the note lies encrypted in the vault, and its message to him says where.
        val annKey = bobAnswersKeyUp()
        waitFor { toBob().any { it["type"].asInt == 4 } }
        // single() requires exactly one vault message to the recipient, so the note is uploaded
        // only once.
        val descriptor = worker.decryptMessage(Base64.getDecoder().decode(toBob().single { it["type"].asInt == 4 }["content"].asString), bob.key, annKey)
        val file = JsonParser.parseString(String(descriptor)).asJsonObject
        assertTrue(file["filename"].asString.endsWith("_vn.m4a"))
        val vaulted = server.vaultFiles[URI(file["uri"].asString).path]!!
        assertArrayEquals(VOICE, worker.decrypt(ByteArrayInputStream(vaulted), Base64.getDecoder().decode(file["keyMaterial"].asString)))
        assertFalse(String(vaulted, Charsets.ISO_8859_1).contains(String(VOICE, Charsets.ISO_8859_1)))

        // The list must contain exactly one audio row, even though the note passed through
        // recording, preview and sending.
        val list = chat.findViewById<RecyclerView>(R.id.csg_messaging_list)
        waitFor { items(list).any { it is CsgAudioMessageDTO } }
        assertEquals(1, items(list).count { it is CsgAudioMessageDTO })
        val note = items(list).first { it is CsgAudioMessageDTO } as CsgAudioMessageDTO
        // The stored attachment is looked up by the row's uniqueId, and its type must be
        // VOICE_NOTE, not a generic file.
        val stored = csg.attachmentService().getAttachment(note.uniqueId)
        assertEquals(MessageType.VOICE_NOTE, stored.attachmentType)

        // The row's scroll reloads the list (read state), so the player is watched, not the note's object.
        row(list, note).findViewById<View>(R.id.csg_message_play).performClick()
        waitFor { played.isNotEmpty() }
        val decrypted = csg.attachmentService().getDecryptedFile(stored.path!!, stored.keyMaterial!!)!!
        // The decrypted copy must be the same data source the player was given, and it must hold
        // the VOICE bytes.
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(decrypted)), played.single())
        assertArrayEquals(VOICE, decrypted.readBytes())
    }
}

/** The messaging screen of the started, signed-in app: forward and export (E6), read state (E7), a voice note that won't play (E5). */
@RunWith(RobolectricTestRunner::class)
class CsgMessagingVoiceForwardReadTest {
    @Test
    fun selectedTextForwardedToAnotherContactReceivedFileExportedAndForwardedFromItsView() {
        CsgSignedInAccount.store()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val bob = contact("uid-bob", "Bob")
        contact("uid-cid", "Cid")
        // encryptStream returns a path and keyMaterial, which let a downloaded attachment row be
        // built without any server.
        val file = csg.attachmentService().encryptStream(VOICE.inputStream())!!
        val conversationId = csg.conversationService().getConversation(bob).id
        // The attachment is inserted straight into Bob's conversation with status DOWNLOADED, the
        // encrypted file's path and key, MIME type text/plain and filename notes.txt.
        csg.storageAgent().daoSession.insertItem(DbAttachment(null, conversationId, Date(), true, true, "g1", 0, null,
            DbAttachmentStatus.DOWNLOADED.ordinal, file.path, null, "text/plain", "notes.txt", file.keyMaterial, null, 4000L, null, null, null, null))
        val chat = open(bob)
        chat.findViewById<EditText>(R.id.csg_messaging_input).setText("see you")
        chat.v(R.id.csg_messaging_send).performClick()
        val list = chat.findViewById<RecyclerView>(R.id.csg_messaging_list)
        waitFor { items(list).any { it is CsgTextMessageDTO } }

        // A long click on the text row puts the list into selection mode with that text selected.
        row(list, items(list).first { it is CsgTextMessageDTO }).performLongClick()
        waitFor { chat.v(R.id.csg_messaging_forward).run { isShown && isEnabled } }
        chat.v(R.id.csg_messaging_forward).performClick()
        pickCid(chat)
        // contact() finds Cid by uid, so this returns the existing contact's id instead of
        // creating a second one.
        val cidConversation = csg.conversationService().getConversation(contact("uid-cid", "Cid")).id
        waitFor { csg.storageAgent().messageDao.loadAll().any { it.conversationId == cidConversation && it.text == "see you" } }

        // The text stays selected: tapping it leaves selection; the file alone is exported.
        row(list, items(list).first { it is CsgTextMessageDTO }).performClick()
        row(list, items(list).first { it.type == MessageType.GENERIC_FILE }).performLongClick()
        val exported = ByteArrayOutputStream()
        // The insert id is set to 0, so the next insert returns the Downloads URI ending in /1.
        // Anything written to that URI is collected in exported.
        shadowOf(app.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), exported)
        waitFor { chat.v(R.id.csg_messaging_export).isEnabled }
        chat.v(R.id.csg_messaging_export).performClick()
        // The toast appears only after the export finishes, so the bytes can be compared right
        // after it.
        waitFor { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.exported) }
        assertArrayEquals(VOICE, exported.toByteArray())

        // From the file's own screen, forwarded to Cid, whose chat then opens.
        val fileId = items(list).first { it.type == MessageType.GENERIC_FILE }.id
        // The attachment's own screen is opened directly with the file item's id, without going
        // through the chat.
        val view = Robolectric.buildActivity(AttachmentViewActivity::class.java,
            Intent(app, AttachmentViewActivity::class.java).putExtra(AttachmentViewActivity.CONVERSATION_ITEM_ID, fileId)).setup().get()
        shadowOf(view).clickMenuItem(R.id.action_forward)
        pickCid(view)
        waitFor { csg.storageAgent().attachmentDao.loadAll().any { it.conversationId == cidConversation && it.filename == "notes.txt" } }
        // peekNextStartedActivity leaves the intent in the queue, so the wait can check the
        // component on every round.
        waitFor { shadowOf(view).peekNextStartedActivity()?.component?.className == CsgMessagingActivity::class.java.name }
    }

    @Test
    fun selectionKeptThroughAReloadOfTheListIsForwarded() {
        CsgSignedInAccount.store()
        val dan = contact("uid-dan", "Dan")
        contact("uid-cid", "Cid")
        val conversationId = csg.conversationService().getConversation(dan).id
        // This inserts 30 texts m0 to m29, with one-second-apart timestamps and guids g0 to g29,
        // so m29 is the newest.
        repeat(30) { csg.storageAgent().daoSession.insertItem(DbMessage(null, conversationId, Date(it * 1000L), true, true, "g$it", 0, null, "m$it")) }
        val chat = open(dan)
        val list = chat.findViewById<RecyclerView>(R.id.csg_messaging_list)
        waitFor { items(list).size == 30 }
        // Long clicks on m29 and m28 select both messages.
        listOf("m29", "m28").forEach { text -> row(list, items(list).first { (it as CsgTextMessageDTO).text == text }).performLongClick() }

        // A scroll queues a read update, which reloads the list.
        val selected = items(list)
        list.scrollBy(0, 1000)
        // The wait ends when no new item is the same object as a captured one, meaning the list
        // was rebuilt. The forward below must therefore rely on a selection that outlived the old
        // objects.
        waitFor { items(list).none { item -> selected.any { it === item } } }
        chat.v(R.id.csg_messaging_forward).performClick()
        pickCid(chat)
        val cidConversation = csg.conversationService().getConversation(contact("uid-cid", "Cid")).id
        // containsAll checks that both texts reached Cid's conversation, without checking their
        // order.
        waitFor { csg.storageAgent().messageDao.loadAll().filter { it.conversationId == cidConversation }.map { it.text }.containsAll(listOf("m29", "m28")) }
    }

    @Test
    fun voiceNoteWhoseFileWontPlayShowsAnErrorAndTheOtherStillPlays() {
        CsgSignedInAccount.store()
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE") // a released player throws, as on a device
        val eve = contact("uid-eve", "Eve")
        val conversationId = csg.conversationService().getConversation(eve).id
        // The two notes get timestamps 0 and 1000 ms. The data source for each decrypted file is
        // built, and last() keeps the one for bad_vn.m4a.
        val bad = listOf("good_vn.m4a", "bad_vn.m4a").mapIndexed { i, name ->
            val file = csg.attachmentService().encryptStream(VOICE.inputStream())!!
            csg.storageAgent().daoSession.insertItem(DbAttachment(null, conversationId, Date(i * 1000L), true, true, name, 0, null,
                DbAttachmentStatus.DOWNLOADED.ordinal, file.path, null, "audio/m4a", name, file.keyMaterial, null, 4000L, null, null, null, null))
            DataSource.toDataSource(app, Uri.fromFile(csg.attachmentService().getDecryptedFile(file.path, file.keyMaterial)!!))
        }.last()
        // Null media info for the bad source makes the shadow player reject it, while every other
        // source reports 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider { if (it == bad) null else ShadowMediaPlayer.MediaInfo(3000, 0) }
        val chat = open(eve)
        val list = chat.findViewById<RecyclerView>(R.id.csg_messaging_list)
        waitFor { items(list).size == 2 }
        // Each call looks the note up again, so it stays correct if the list reloads.
        fun note(name: String) = items(list).first { (it as CsgAudioMessageDTO).attachment.filename == name } as CsgAudioMessageDTO
        fun play(note: CsgAudioMessageDTO) = row(list, note).findViewById<View>(R.id.csg_message_play).performClick()

        // The good note plays first, so the bad note fails while a player for the good note
        // already exists.
        play(note("good_vn.m4a"))
        play(note("bad_vn.m4a"))
        waitFor { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.error_finding_attachment) }
        // Seeking on the failed note through a new presenter must not throw.
        CsgAudioMessagingPresenter(conversationId, chat).seekTo(note("bad_vn.m4a"), 500)
        val good = note("good_vn.m4a")
        play(good)
        // The first value of the good note's playback state turning true shows it plays after the
        // bad note failed.
        waitFor { good.playbackState.value?.first == true }
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior")
    }

    private fun pickCid(from: Activity) {
        // The selection screen is built from the very intent that was started for a result. Its
        // result is then fed back to the caller, which imitates the round trip between the two
        // screens.
        val pick = shadowOf(from).nextStartedActivityForResult
        val select = Robolectric.buildActivity(CsgContactSelectActivity::class.java, pick.intent).setup().get()
        // Only rows already laid out as children are searched, so Cid must be among the contacts
        // shown first.
        val contacts = select.findViewById<RecyclerView>(R.id.list)
        (0 until contacts.childCount).map { contacts.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.display_name).text == "Cid" }.findViewById<View>(R.id.contact_layout).performClick()
        shadowOf(select).clickMenuItem(R.id.action_select)
        shadowOf(from).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
    }

    @Test
    fun readReceiptReachesTheSenderOnceTheReaderHasTheMessageOnScreen() {
        // Port 0 lets the system choose a free port; server.url() reports the port that was
        // chosen.
        val server = StandInServer.start(0)
        try {
            server.accounts["ann@example.com"] = StandInServer.Account().apply {
                uid = "uid-ann"; email = "ann@example.com"; password = "secret1"; firstName = "Ann"; verified = true
            }
            val signIn = Robolectric.buildActivity(CsgSignInActivity::class.java).setup().get()
            signIn.findViewById<EditText>(R.id.sign_in_email).setText("ann@example.com")
            signIn.findViewById<EditText>(R.id.sign_in_password).setText("secret1")
            signIn.findViewById<EditText>(R.id.sign_in_server).setText(server.url())
            signIn.findViewById<TextView>(R.id.sign_in_button).performClick()
            // Sign-in is done once it starts the next activity.
            waitFor { shadowOf(signIn).nextStartedActivity != null }

            // Bob, with his key known, sends Ann a text; the app fetches it as on the switch's notice.
            val core = sCore()
            val bobKeys = core.createKeyPair()
            val bob = contact("uid-bob", "Bob")
            val storage = csg.storageAgent()
            // Bob's public message key is saved on his contact, so his sealed text can be opened.
            storage.contactRepository.saveKey(storage.contactDao.load(bob), "score", "k1", bobKeys.message)
            // The text is sealed with Bob's key and Ann's public key from userCryptoDetails.
            val sealed = com.prireto.sc3.attachments.CryptoWorker(core)
                .encryptMessage("hi Ann".toByteArray(), bobKeys.key, csg.userCryptoDetails().publicKey)
            // The message is queued on the server under guid-1, with Bob as sender and Ann as
            // recipient.
            server.messages.add(JsonObject().apply {
                addProperty("guid", "guid-1"); addProperty("sender", "uid-bob"); addProperty("recipient", "uid-ann")
                addProperty("type", 3); addProperty("mimeType", "text/plain"); addProperty("timestamp", System.currentTimeMillis())
                addProperty("content", java.util.Base64.getEncoder().encodeToString(sealed))
            })
            csg.messageSyncManager().onNewMessage()
            // RECEIVED on the server confirms the app fetched and stored the message; the next
            // line checks that it is still unread.
            waitFor { server.messageStatuses["guid-1"] == "RECEIVED" }
            assertTrue(storage.messageDao.loadAll().single { it.guid == "guid-1" }.run { !read && text == "hi Ann" })

            open(bob)
            // Opening the chat puts the message on screen, which must move its server status to
            // READ and clear the unread count.
            waitFor { server.messageStatuses["guid-1"] == "READ" }
            assertEquals(0, csg.conversationService().getConversation(bob).unreadCount)
        } finally {
            // finally stops the server even when an assertion fails.
            server.stop()
        }
    }
}

private fun Activity.v(id: Int) = findViewById<View>(id)

/**
 * The helper looks the contact up by uid and creates it only when it is missing, so calling it
 * twice returns the same id.
 */
private fun contact(uid: String, name: String): Long = csg.contactService().findByUid(uid)?.id
    ?: csg.storageAgent().contactRepository.createContact(uid, "$uid@example.com", name, 1, CsgContactOrigin.LOCAL_CREATION).id

/**
 * The chat is opened through the app's own navigation intent for the contact.
 */
private fun open(contactId: Long): CsgMessagingActivity =
    Robolectric.buildActivity(CsgMessagingActivity::class.java, CsgNavigationUtils.createMessagingIntent(contactId, app)).setup().get()

private fun items(list: RecyclerView) = (list.adapter as CsgMessagingActivity.Adapter).items

private fun row(list: RecyclerView, message: CsgMessage): View {
    // indexOf matches by equals. Scrolling then brings the row on screen, and the wait lets the
    // RecyclerView bind its holder, since only laid-out rows have one.
    val index = items(list).indexOf(message)
    list.scrollToPosition(index)
    waitFor { list.findViewHolderForAdapterPosition(index) != null }
    return list.findViewHolderForAdapterPosition(index)!!.itemView
}

private fun touch(view: View, action: Int, x: Float, y: Float = 0f) {
    // Down time and event time are both now, with no meta state. Idling afterwards runs the
    // handlers the touch posted.
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Idles the main looper until [condition] holds (the messaging tests of this package). */
internal fun waitFor(condition: () -> Boolean) {
    // The loop polls for up to 60 seconds. Each idleFor advances the main looper by 50 ms, so
    // delayed tasks run as well, and the short real sleep gives other threads time to progress.
    val end = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(20)
    }
    // Running out of time throws an AssertionError, which fails the test like a failed assertion
    // would.
    throw AssertionError("timed out")
}
