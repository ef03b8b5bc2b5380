package com.prireto.sc3.groups

import android.app.Activity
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
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.identifiers.ContactUid
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.soltavia.csg4.modules.conversations.CsgConversationsFragment
import com.soltavia.csg4.modules.group_profile.CsgGroupProfileActivity
import com.soltavia.csg4.modules.settings.showsText
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.CsgProvider
import java.util.Base64
import java.util.function.Consumer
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

/** The started app signed in on the stand-in server (its group control server too), the switch on 443: groups (D4). */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    private val server = StandInServer.start(0)
    private val switch = server.startSwitch(443)

    @After
    fun stop() = server.stop()

    @Test
    fun groupCreatedWithTwoMembersGetsOneAddedAndOneRemovedThroughItsProfileAndIsLeft() {
        server.groupControl.onNewMessage = Consumer { switch.notify(it, """{"type":"msg_new","payload":{"guid":"","status":""}}""") }
        val (ana, bob, cid, dan) = listOf("ana", "bob", "cid", "dan").map { account(it) }
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val signIn = Robolectric.buildActivity(CsgSignInActivity::class.java).setup().get()
        signIn.findViewById<EditText>(R.id.sign_in_email).setText(ana.email)
        signIn.findViewById<EditText>(R.id.sign_in_password).setText(ana.password)
        signIn.findViewById<EditText>(R.id.sign_in_server).setText(server.url())
        signIn.findViewById<TextView>(R.id.sign_in_button).performClick()
        // Signed in, connected, and the control user the sign-in named has sent its key.
        waitFor { CsgProvider.instance.connectionController().isConnected() &&
            CsgProvider.instance.storageAgent().contactRepository.findByUid(GroupControlServer.UID)?.getKey("score") != null }
        // Contacts the server told of (an incoming call makes them so).
        listOf(bob, cid, dan).forEach { CsgProvider.instance.contactsAgent().createContact(ContactUid(it.uid), it.email) }
        val home = Robolectric.buildActivity(CsgStartupActivity::class.java).setup()

        val create = Robolectric.buildActivity(CreateGroupActivity::class.java).setup().get()
        create.findViewById<EditText>(R.id.group_name_edit).setText("Team")
        create.findViewById<View>(R.id.add_members_button).performClick()
        pick(create, bob, cid)
        // The contacts tab shows the group once the server has created it, the chats tab too.
        val contacts = home.get().findViewById<ListView>(R.id.list)
        waitFor { (0 until contacts.count).any { contacts.getItemAtPosition(it) == "Team" } }
        val group = server.groupControl.groups.values.single()
        home.pause().resume()
        val chats = home.get().findViewById<RecyclerView>(R.id.csg_conversations_list).adapter as CsgConversationsFragment.Adapter
        assertTrue(chats.items.any { it.name == "Team" })

        contacts.performItemClick(null, (0 until contacts.count).first { contacts.getItemAtPosition(it) == "Team" }, 0)
        val profile = Robolectric.buildActivity(CsgGroupProfileActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().get()
        val members = profile.findViewById<ListView>(R.id.list)
        fun shown() = (0 until members.count).map { members.getItemAtPosition(it) }.toSet()
        assertEquals(setOf(ana.email, bob.email, cid.email), shown())

        profile.findViewById<LinearLayout>(R.id.profile_actions).getChildAt(0).performClick()
        pick(profile, dan)

        waitFor { shown() == setOf(ana.email, bob.email, cid.email, dan.email) }
        members.onItemLongClickListener.onItemLongClick(members, null, (0 until members.count).first { members.getItemAtPosition(it) == bob.email }, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shown() == setOf(ana.email, cid.email, dan.email) }

        profile.findViewById<LinearLayout>(R.id.profile_actions).getChildAt(1).performClick()
        // The server took the leave (the group, without a manager then, is gone); the app shows the group inactive.
        waitFor { group.uid !in server.groupControl.groups }
        assertTrue(CsgProvider.instance.storageAgent().contactRepository.findByUid(group.uid)!!.contactStatus and 128 != 0)

        // Without a control user the create screen says so.
        CsgProvider.instance.storageAgent().contactRepository.updateStatusByUid(GroupControlServer.UID, 64)
        val again = Robolectric.buildActivity(CreateGroupActivity::class.java).setup().get()
        again.findViewById<EditText>(R.id.group_name_edit).setText("Other")
        again.findViewById<View>(R.id.add_members_button).performClick()
        pick(again, bob)
        assertTrue(again.showsText(again.getString(R.string.unable_to_create_group)))
    }

    private fun account(name: String) = StandInServer.Account().apply {
        uid = "uid-$name"
        email = "$name@example.com"
        password = "secret1"
        verified = true
        publicKey = Base64.getEncoder().encodeToString(sCore().createKeyPair().message)
        server.accounts[email] = this
    }

    /** Picks the accounts on the contact select screen [from] opened, and hands its result back. */
    private fun pick(from: Activity, vararg accounts: StandInServer.Account) {
        val started = shadowOf(from).nextStartedActivityForResult
        val select = Robolectric.buildActivity(CsgContactSelectActivity::class.java, started.intent).setup().get()
        val rows = select.findViewById<RecyclerView>(R.id.list).apply { measure(0, 0); layout(0, 0, 1000, 4000) }
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .filter { row -> accounts.any { it.email == row.findViewById<TextView>(R.id.alias).text.toString() } }
            .forEach { it.findViewById<View>(R.id.contact_layout).performClick() }
        shadowOf(select).clickMenuItem(R.id.action_select)
        shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
