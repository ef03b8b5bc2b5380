/*
 * Exercises groups through the app's own screens under Robolectric, against a StandInServer that
 * also runs group control. The Groups helper owns that server, the users' key pairs and a
 * CryptoWorker, so a test can drive the UI and also decrypt what the app sent. Tests call account
 * for each user, then signIn, then createTeam. They use waitFor to pump the main looper until the
 * app's background work takes effect. Each test class stops the server after its test.
 */
package com.prireto.sc3.groups

import android.app.Activity
import android.content.Intent
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R
import com.prireto.sc3.activities.CreateGroupActivity
import com.google.gson.JsonObject
import com.prireto.sc3.attachments.CryptoWorker
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.crypto.struct.CryptoStruct
import com.prireto.sc3.identifiers.ContactUid
import com.prireto.sc3.webservices.messaging.MessagingAPI
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.soltavia.csg4.modules.conversations.CsgConversationsFragment
import com.soltavia.csg4.modules.group_profile.CsgGroupProfileActivity
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.soltavia.csg4.modules.settings.showsText
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.GroupControlServer
import standin.StandInServer

/** Test helper: the stand-in server (its group control server too) with the switch on 443, the users' key pairs; Ana signs in and makes groups. */
private class Groups {
    val server = StandInServer.start(0).also { it.startSwitch(443) }
    val keys = HashMap<String, CryptoStruct>() // uid -> key pair
    val worker = CryptoWorker(sCore())

    fun account(name: String) = StandInServer.Account().apply {
        uid = "uid-$name"
        email = "$name@example.com"
        password = "secret1"
        verified = true
        // A new key pair is made for every account. Its message value is registered as the public
        // key, and the whole pair is kept under the uid so the test can later decrypt what the app
        // sends that user.
        publicKey = Base64.getEncoder().encodeToString(sCore().createKeyPair().also { keys[uid] = it }.message)
        // Registered under the email, which is what the sign-in screen asks for.
        server.accounts[email] = this
    }

    /** Ana signs in on the sign-in screen; the others become contacts, as the server told of them (an incoming call makes them so). */
    fun signIn(ana: StandInServer.Account, vararg others: StandInServer.Account) {
        // Gives the active network the internet capability, which
        // CsgSystemUtils.hasInternetConnection checks, before the sign-in screen starts.
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val signIn = Robolectric.buildActivity(CsgSignInActivity::class.java).setup().get()
        signIn.findViewById<EditText>(R.id.sign_in_email).setText(ana.email)
        signIn.findViewById<EditText>(R.id.sign_in_password).setText(ana.password)
        // Points the app at this test server's URL.
        signIn.findViewById<EditText>(R.id.sign_in_server).setText(server.url())
        signIn.findViewById<TextView>(R.id.sign_in_button).performClick()
        // Signed in, connected, and the control user the sign-in named has sent its key.
        waitFor { CsgProvider.instance.connectionController().isConnected() &&
            CsgProvider.instance.storageAgent().contactRepository.findByUid(GroupControlServer.UID)?.getKey("score") != null }
        // The other users are made contacts through the contacts agent only after the connection
        // and the control user's key are in place.
        others.forEach { CsgProvider.instance.contactsAgent().createContact(ContactUid(it.uid), it.email) }
    }

    /** Creates the group "Team" with the members on the create group screen. */
    fun createTeam(vararg members: StandInServer.Account) {
        // setup() runs the activity through to resumed, so its views exist before text is set.
        val create = Robolectric.buildActivity(CreateGroupActivity::class.java).setup().get()
        create.findViewById<EditText>(R.id.group_name_edit).setText("Team")
        // This starts the contact select screen for a result; pick takes it from there.
        create.findViewById<View>(R.id.add_members_button).performClick()
        pick(create, *members)
    }

    /** Picks the accounts on the contact select screen [from] opened, and hands its result back. */
    fun pick(from: Activity, vararg accounts: StandInServer.Account) {
        // Robolectric records activities started for a result instead of launching them, so the
        // select screen is built here from that intent.
        val started = shadowOf(from).nextStartedActivityForResult
        val select = Robolectric.buildActivity(CsgContactSelectActivity::class.java, started.intent).setup().get()
        // A RecyclerView binds no rows until it is measured and laid out. The tall layout lets the
        // rows of the few contacts these tests create be bound as children.
        val rows = select.findViewById<RecyclerView>(R.id.list).apply { measure(0, 0); layout(0, 0, 1000, 4000) }
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .filter { row -> accounts.any { it.email == row.findViewById<TextView>(R.id.alias).text.toString() } }
            .forEach { it.findViewById<View>(R.id.contact_layout).performClick() }
        // Confirming sets the select screen's result intent, which is then delivered to the opener
        // by hand because Robolectric does not pass results between activities.
        shadowOf(select).clickMenuItem(R.id.action_select)
        shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
    }

    fun waitFor(condition: () -> Boolean) {
        // Fails with an AssertionError after 60 seconds, so a stuck condition ends the test
        // instead of hanging it.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, so the condition sees UI updates that
            // background threads have handed to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}

/** The started app signed in on the stand-in server, the switch on 443: groups (D4). */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    /**
     * Each test instance gets a fresh Groups, so no server, accounts or keys carry over between
     * tests.
     */
    private val groups = Groups()

    @After
    fun stop() = groups.server.stop()

    @Test
    fun groupCreatedWithTwoMembersGetsOneAddedAndOneRemovedThroughItsProfileAndIsLeft() = with(groups) {
        val (ana, bob, cid, dan) = listOf("ana", "bob", "cid", "dan").map { account(it) }
        signIn(ana, bob, cid, dan)
        // Kept as a controller rather than as the activity, so the home screen can be paused and
        // resumed later.
        val home = Robolectric.buildActivity(CsgStartupActivity::class.java).setup()
        createTeam(bob, cid)
        // The contacts tab shows the group once the server has created it, the chats tab too.
        val contacts = home.get().findViewById<ListView>(R.id.list)
        // The list items compare equal to the plain name, so this waits for a row equal to "Team".
        waitFor { (0 until contacts.count).any { contacts.getItemAtPosition(it) == "Team" } }
        // single() also asserts that the server holds exactly one group.
        val group = server.groupControl.groups.values.single()
        // The chats adapter is read only after the home screen is paused and resumed, which is the
        // point at which the test expects it to list the group.
        home.pause().resume()
        val chats = home.get().findViewById<RecyclerView>(R.id.csg_conversations_list).adapter as CsgConversationsFragment.Adapter
        assertTrue(chats.items.any { it.name == "Team" })

        contacts.performItemClick(null, (0 until contacts.count).first { contacts.getItemAtPosition(it) == "Team" }, 0)
        // The row click starts the group profile from the home activity, and that recorded intent
        // builds the profile screen.
        val profile = Robolectric.buildActivity(CsgGroupProfileActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().get()
        val members = profile.findViewById<ListView>(R.id.list)
        fun shown() = (0 until members.count).map { members.getItemAtPosition(it) }.toSet()
        // The signed-in account is listed as a member alongside the two it picked.
        assertEquals(setOf(ana.email, bob.email, cid.email), shown())

        // The first profile action opens the contact select screen, and pick returns dan from it
        // as the member to add.
        profile.findViewById<LinearLayout>(R.id.profile_actions).getChildAt(0).performClick()
        pick(profile, dan)

        waitFor { shown() == setOf(ana.email, bob.email, cid.email, dan.email) }
        // A long press on bob's row opens a dialog; its positive button removes him.
        members.onItemLongClickListener.onItemLongClick(members, null, (0 until members.count).first { members.getItemAtPosition(it) == bob.email }, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shown() == setOf(ana.email, cid.email, dan.email) }
        // Synchronising the group brings the server's list (Cid dropped there), and Ana stays in it.
        synchronized(server.groupControl) { group.members.remove(cid.uid) }
        CsgProvider.instance.groupService().syncGroupContact(group.uid)
        waitFor { shown() == setOf(ana.email, dan.email) }

        // The second profile action leaves the group.
        profile.findViewById<LinearLayout>(R.id.profile_actions).getChildAt(1).performClick()
        // The server took the leave (the group, without a manager then, is gone); the app shows the group inactive.
        waitFor { group.uid !in server.groupControl.groups }
        // A bitwise and, so other status bits may be set alongside 128.
        assertTrue(CsgProvider.instance.storageAgent().contactRepository.findByUid(group.uid)!!.contactStatus and 128 != 0)

        // Without a control user the create screen says so.
        CsgProvider.instance.storageAgent().contactRepository.updateStatusByUid(GroupControlServer.UID, 64)
        val again = Robolectric.buildActivity(CreateGroupActivity::class.java).setup().get()
        again.findViewById<EditText>(R.id.group_name_edit).setText("Other")
        again.findViewById<View>(R.id.add_members_button).performClick()
        pick(again, bob)
        // The refusal shows up as text on the create screen itself.
        assertTrue(again.showsText(again.getString(R.string.unable_to_create_group)))
    }
}

/** The same: texts in a group chat (E2, E8). */
@RunWith(RobolectricTestRunner::class)
class GroupTextsTest {
    /**
     * A fresh helper, so this class's server and keys are separate from GroupsTest's.
     */
    private val groups = Groups()

    @After
    fun stop() = groups.server.stop()

    @Test
    fun textInTheGroupChatReachesTheOtherMembersAndAMembersTextShowsThere() = with(groups) {
        val (ana, bob, cid) = listOf("ana", "bob", "cid").map { account(it) }
        signIn(ana, bob, cid)
        createTeam(bob, cid)
        // The group's uid can only be read once the server has created the group. The app must
        // also have stored a "score" key for the group contact before the chat is opened.
        waitFor { server.groupControl.groups.isNotEmpty() }
        val group = server.groupControl.groups.values.single()
        val contacts = CsgProvider.instance.storageAgent().contactRepository
        waitFor { contacts.findByUid(group.uid)?.getKey("score") != null }
        // The chat is opened with the stored group contact's database id through CONTACT_ID, not
        // with its uid.
        val chat = Robolectric.buildActivity(CsgMessagingActivity::class.java, Intent(RuntimeEnvironment.getApplication(), CsgMessagingActivity::class.java)
            .putExtra(CsgMessagingActivity.CONTACT_ID, contacts.findByUid(group.uid)!!.id)).setup().get()
        chat.findViewById<EditText>(R.id.csg_messaging_input).setText("hello team")
        chat.findViewById<View>(R.id.csg_messaging_send).performClick()

        // Each other member gets it from the group and decrypts it with the key the group sent up.
        fun from(to: String, mime: String) = server.messages.filter { it["sender"].asString == group.uid && it["recipient"].asString == to && it["mimeType"].asString == mime }
        // Each member must have exactly one KEY_UP from the group. Its Base64-decoded content is
        // the group's message value that decryptMessage takes.
        fun groupKey(to: String) = Base64.getDecoder().decode(from(to, MessagingAPI.MimeType.KEY_UP).single()["content"].asString)
        waitFor { listOf(bob, cid).all { from(it.uid, "text/plain").isNotEmpty() } }
        for (member in listOf(bob, cid)) {
            val text = Base64.getDecoder().decode(from(member.uid, "text/plain").single()["content"].asString)
            // Each copy decrypts with that member's own key, so the app encrypted a separate copy
            // for every other member.
            assertEquals("hello team", String(worker.decryptMessage(text, keys[member.uid]!!.key, groupKey(member.uid))))
        }

        // Bob's text to the group shows in Ana's group chat.
        server.groupControl.onMessage(JsonObject().apply {
            // Handed straight to group control as a text from bob addressed to the group's uid.
            addProperty("recipient", group.uid); addProperty("sender", bob.uid); addProperty("type", 3); addProperty("mimeType", "text/plain")
            // Encrypted with bob's key and the group key bob received, the mirror of how members
            // decrypted above.
            addProperty("content", Base64.getEncoder().encodeToString(worker.encryptMessage("hi all".toByteArray(), keys[bob.uid]!!.key, groupKey(bob.uid))))
        })
        val list = chat.findViewById<RecyclerView>(R.id.csg_messaging_list)
        // Passes only once a row shows the decrypted text, so the app took the group's forwarded
        // copy and decrypted it.
        waitFor { (list.adapter as CsgMessagingActivity.Adapter).items.any { (it as? CsgTextMessageDTO)?.text == "hi all" } }
    }
}
