/*
 * Test helper that starts a StandInServer with its switch on 443, registers ann and bob as
 * verified accounts with random uids, signs ann in and opens her chat with bob. Bob runs no app:
 * the helper reads ann's messages to him from server.messages, adds his replies there and has the
 * switch notify ann. waitFor polls a Boolean condition for up to 60 s, idling the main looper
 * between checks.
 */
package com.soltavia.csg4.modules.messaging

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cellcrypt.nextgen.R
import com.google.gson.JsonObject
import com.prireto.sc3.attachments.CryptoWorker
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.webservices.messaging.MessagingAPI
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContactOrigin
import java.time.Duration
import java.util.Base64
import java.util.UUID
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer

/**
 * Test helper: Ann signed in on the started app, in her chat with Bob, whose device the test plays
 * through the stand-in server and the switch (his key pair, his key exchange answer, his messages).
 */
class CsgChatWithBob {
    val server: StandInServer = StandInServer.start(0)
    val switch = server.startSwitch(443)
    val worker = CryptoWorker(sCore())
    /**
     * Bob's key pair; its .message half is the key he sends back as KEY_DOWN.
     */
    val bob = sCore().createKeyPair()
    val ann = account("ann@example.com")
    /**
     * Only bob's uid is kept; ann's whole account is kept for her email and uid.
     */
    val bobUid = account("bob@example.com").uid

    fun stop() = server.stop()

    /**
     * Each account gets a random uid, password secret1 and a first name taken from the text before
     * '@' (ann, bob). It is stored in the server under its email before being returned.
     */
    private fun account(email: String) = StandInServer.Account().apply {
        uid = UUID.randomUUID().toString(); this.email = email; password = "secret1"; firstName = email.substringBefore('@'); verified = true
    }.also { server.accounts[email] = it }

    fun signInAndOpenChat(): Activity {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The active network gets internet and Wi-Fi capabilities before the sign-in screen is
        // built.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        val signIn = Robolectric.buildActivity(CsgSignInActivity::class.java).setup().get()
        signIn.findViewById<EditText>(R.id.sign_in_email).setText(ann.email)
        signIn.findViewById<EditText>(R.id.sign_in_password).setText("secret1")
        signIn.findViewById<EditText>(R.id.sign_in_server).setText(server.url())
        signIn.findViewById<TextView>(R.id.sign_in_button).performClick()
        // Waits until the provider is both initialized and connected, so the contact repository
        // below can be used.
        waitFor { CsgProvider.instance.initialized && CsgProvider.instance.connectionController().isConnected() }
        // Bob becomes a local contact only after sign-in, and his id opens the messaging screen.
        val bobId = CsgProvider.instance.storageAgent().contactRepository
            .createContact(bobUid, "bob@example.com", "Bob", 1, CsgContactOrigin.LOCAL_CREATION).id
        val intent = Intent(signIn, CsgMessagingActivity::class.java).putExtra(CsgMessagingActivity.CONTACT_ID, bobId)
        return Robolectric.buildActivity(CsgMessagingActivity::class.java, intent).setup().get()
    }

    /** Signed in and in the chat, a first text sent, Bob's key answered, and the text taken by the server. */
    fun signInAndSendFirstText(): Activity = signInAndOpenChat().also { chat ->
        send(chat, "hello")
        // bobAnswersKeyUp waits for a KEY_UP addressed to bob, so the text must be sent first. The
        // wait for exactly one type 3 message comes after bob's answer.
        bobAnswersKeyUp()
        waitFor { texts() == 1 }
    }

    fun send(chat: Activity, text: String) {
        chat.findViewById<EditText>(R.id.csg_messaging_input).setText(text)
        chat.findViewById<View>(R.id.csg_messaging_send).performClick()
    }

    /**
     * Counts type 3 messages addressed to bob.
     */
    fun texts() = toBob().count { it["type"].asInt == 3 }

    fun toBob() = server.messages.filter { it["recipient"].asString == bobUid }

    /** Bob's device answers Ann's key up with its own key; returns hers. */
    fun bobAnswersKeyUp(): ByteArray {
        // Waits for ann's KEY_UP, answers it with a type 2 KEY_DOWN carrying bob.message, and
        // returns the decoded content of the first KEY_UP. A message without a mimeType is
        // skipped, not a failure.
        waitFor { toBob().any { it["mimeType"]?.asString == MessagingAPI.MimeType.KEY_UP } }
        fromBob(2, MessagingAPI.MimeType.KEY_DOWN, bob.message)
        return Base64.getDecoder().decode(toBob().first { it["mimeType"]?.asString == MessagingAPI.MimeType.KEY_UP }["content"].asString)
    }

    /** A message from Bob's device to Ann's, held by the server, and the switch's word of it. */
    fun fromBob(type: Int, mimeType: String, content: ByteArray) {
        // A fresh requestId and guid and the current time are added each time, so repeated calls
        // store distinct messages.
        server.messages.add(JsonObject().apply {
            addProperty("recipient", ann.uid); addProperty("sender", bobUid); addProperty("type", type); addProperty("mimeType", mimeType)
            addProperty("content", Base64.getEncoder().encodeToString(content)); addProperty("requestId", UUID.randomUUID().toString())
            addProperty("guid", UUID.randomUUID().toString()); addProperty("timestamp", System.currentTimeMillis())
        })
        // The notice has an empty payload; the message itself is only in server.messages.
        switch.notify(ann.uid, """{"type":"msg_new","payload":{}}""")
    }

    /**
     * Returns nothing and throws AssertionError after 60 s of real time.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // the main looper's clock follows the real one
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
