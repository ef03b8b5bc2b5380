/*
 * These tests drive the messaging screen under Robolectric, using a stored signed-in account and a
 * contact created from a request, and check the results through the activity's views and the app
 * database. The first test answers the file picker with three URIs, one of them for a file that
 * was never written, and polls the attachment table until two rows exist. The second test opens a
 * chat, tears it down, and opens a second chat for the same contact. It then sends a text and
 * compares the list adapters of both activities. Both tests alternate main-looper idling with
 * real-time sleeps, because the work they wait on completes off the test thread.
 */
package com.soltavia.csg4.modules.messaging

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CsgMessagingActivityTest {

    /** Files picked in a chat: one that can't be read among them, the others are still sent. */
    @Test
    fun unreadablePickLeavesTheOtherPicksSent() {
        CsgSignedInAccount.store()
        val app = RuntimeEnvironment.getApplication()
        val bob = CsgProvider.instance.storageAgent().contactRepository.createContactFromRequest("uid-bob", "bob@example.com", "Bob")
        val chat = Robolectric.buildActivity(CsgMessagingActivity::class.java,
            Intent(app, CsgMessagingActivity::class.java).putExtra(CsgMessagingActivity.CONTACT_ID, bob.id)).setup().get()
        chat.findViewById<View>(R.id.csg_messaging_attach).performClick()
        chat.findViewById<View>(R.id.files).performClick()
        // The URIs are built before any file exists, and only two files are then written, so
        // gone.txt stays absent when the screen tries to read the picks.
        val picks = listOf("a.txt", "gone.txt", "b.txt").map { Uri.fromFile(File(app.cacheDir, it)) }
        listOf("a.txt", "b.txt").forEach { File(app.cacheDir, it).writeText(it) }
        // All three picks go into one ClipData in order: the first URI creates it and the other
        // two are added as items.
        val result = Intent().apply { clipData = ClipData.newRawUri("", picks[0]).apply { picks.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        // This answers the intent that the attach and files taps started, as if the user had
        // picked these files.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)

        val attachments = DBManager.getDaoSession()!!.dbAttachmentDao
        // The loop polls for up to 30 seconds and runs pending main-looper tasks on each round. If
        // the count never reaches two, the assertion below shows what was actually stored.
        val end = System.currentTimeMillis() + 30_000
        while (attachments.count() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The names are sorted so the order in which the two attachments are stored does not
        // matter.
        assertEquals(listOf("a.txt", "b.txt"), attachments.loadAll().map { it.filename }.sorted())
    }

    /** A chat left and opened again: a text sent there reaches the open chat's list, not the closed one's. */
    @Test
    fun closedChatNoLongerFollowsItsConversation() {
        CsgSignedInAccount.store()
        val app = RuntimeEnvironment.getApplication()
        val cid = CsgProvider.instance.storageAgent().contactRepository.createContactFromRequest("uid-cid", "cid@example.com", "Cid")
        val intent = Intent(app, CsgMessagingActivity::class.java).putExtra(CsgMessagingActivity.CONTACT_ID, cid.id)
        // The first activity goes through pause, stop and destroy. The reference is kept only so
        // its adapter can be read at the end.
        val closed = Robolectric.buildActivity(CsgMessagingActivity::class.java, intent).setup().apply { pause().stop().destroy() }.get()
        val chat = Robolectric.buildActivity(CsgMessagingActivity::class.java, intent).setup().get()
        chat.findViewById<EditText>(R.id.csg_messaging_input).setText("hello")
        chat.findViewById<View>(R.id.csg_messaging_send).performClick()
        fun items(activity: CsgMessagingActivity) = (activity.findViewById<RecyclerView>(R.id.csg_messaging_list).adapter as CsgMessagingActivity.Adapter).items
        waitFor { items(chat).any { it is CsgTextMessageDTO } }
        // Once the text shows in the open chat, the half-second pause and the final idle give any
        // late delivery to the destroyed chat time to arrive before its list is checked for zero
        // items.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(items(chat).any { it is CsgTextMessageDTO && it.text == "hello" })
        assertEquals(0, items(closed).size)
    }
}
