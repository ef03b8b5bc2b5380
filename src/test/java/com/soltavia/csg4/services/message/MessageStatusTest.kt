package com.soltavia.csg4.services.message

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.cellcrypt.nextgen.R
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.modules.sign_up.CsgSignUpActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.database.DBManager
import java.util.Date
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class MessageStatusTest {
    private val server = StandInServer.start(0)
    private val switch = server.startSwitch(443)

    @After
    fun stop() = server.stop()

    /**
     * Polls condition for up to 60 seconds and runs the main looper's queued work before each 50
     * ms pause, so work posted to the main thread runs between checks.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun <T : Activity> submit(screen: Class<T>, button: Int, vararg fields: Pair<Int, String>): T =
        Robolectric.buildActivity(screen).setup().get().apply {
            fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
            findViewById<TextView>(button).performClick()
        }

    /** The recipient read a message: the switch tells the sender, whose row shows it read. */
    @Test
    fun readStatusFromTheSwitchReachesTheSendersRow() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Reports the active network as having internet capability before any screen starts, so
        // the app sees an online network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        Robolectric.buildActivity(CsgGetStartedActivity::class.java).setup()
        val signUp = submit(CsgSignUpActivity::class.java, R.id.sign_up_button, R.id.sign_up_first_name to "Ana",
            R.id.sign_up_email to "ana@example.com", R.id.sign_up_password to "secret1", R.id.sign_up_server to server.url())
        // Sign-up counts as done once its screen starts another activity.
        waitFor { shadowOf(signUp).nextStartedActivity != null }
        server.accounts["ana@example.com"]!!.verified = true
        val signIn = submit(CsgSignInActivity::class.java, R.id.sign_in_button, R.id.sign_in_email to "ana@example.com",
            R.id.sign_in_password to "secret1", R.id.sign_in_server to server.url())
        waitFor { shadowOf(signIn).nextStartedActivity != null }

        val bob = CsgProvider.instance.storageAgent().contactRepository.createContactFromRequest("uid-bob", "bob@example.com", "Bob")
        val conversation = CsgProvider.instance.conversationService().getConversation(bob.id)
        val messages = DBManager.getDaoSession()!!.dbMessageDao
        // The message is stored as SENT with guid "guid-1", the same guid that the switch's status
        // payload below names.
        val sent = DbMessage(null, conversation.id, Date(), false, true, "guid-1", DbMessageStatus.SENT.ordinal, "request-1", "hi")
        messages.insert(sent)
        val uid = server.accounts["ana@example.com"]!!.uid
        // notify returns a Boolean, and the wait repeats the call until it returns true rather
        // than sending only once.
        waitFor { switch.notify(uid, """{"type":"msg_status","payload":{"guid":"guid-1","status":"READ"}}""") }
        // The status column holds the enum's ordinal, so the query compares it with READ's ordinal
        // as text.
        waitFor { messages.queryRaw("WHERE MESSAGE_STATUS = ?", DbMessageStatus.READ.ordinal.toString()).isNotEmpty() }
    }
}
