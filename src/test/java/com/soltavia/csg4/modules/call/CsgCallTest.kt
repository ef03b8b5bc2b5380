/*
 * Runs end-to-end call tests under Robolectric: ann is the app, and bob is a Peer that speaks JSON
 * lines to the switch and runs his media through SecureRTSessionController. Each CsgCallTest
 * instance starts its own StandInServer, MediaRelay and TLS SignallingServer as properties, and
 * stop() closes them. The other test classes build a CsgCallTest by hand and reuse its Peer,
 * signIn, inCall and waitFor through with(calls). Tests click through the app's activities, then
 * poll call state, relay streams, call records, notifications and logs with waitFor, which
 * advances the main looper between checks. signIn must run before any call, because the provider's
 * services are read only after it.
 */
package com.soltavia.csg4.modules.call

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.cellcrypt.nextgen.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.prireto.sc3.activities.PbxAddActivity
import com.prireto.sc3.activities.PbxListActivity
import com.prireto.sc3.attachments.CryptoWorker
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.rtstack.DialPadObserver
import com.prireto.sc3.rtstack.SecureRTSessionController
import com.prireto.sc3.rtstack.codec.CodecImpl
import com.prireto.sc3.rtstack.codec.DecoderImpl
import com.prireto.sc3.rtstack.codec.DtmfEncoder
import com.prireto.sc3.sstack.connection.Connection
import com.prireto.sc3.stubs.SignallingServer
import com.prireto.sc3.utils.NotificationPoster
import com.ralsalix.stubs.MediaRelay
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.modules.contact_profile.CsgContactProfileActivity
import com.soltavia.csg4.modules.incoming_call.CsgIncomingCallActivity
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.soltavia.csg4.modules.settings.CsgSettingsActivity
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.CsgInCallForegroundService
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.call.CallImpl
import com.soltavia.csg4.services.call.CsgCallState
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.call.stats.CsgVStatsTransport
import com.soltavia.csg4.services.contact.CsgContactOrigin
import com.soltavia.csg4.services.push.CsgPlayServices
import com.soltavia.csg4.services.push.deliverPush
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import java.io.File
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer

/**
 * The started app signed in (ann), the switch on 443 and the relay; bob, the other party, is a
 * device on the switch whose media runs through the app's own controller classes (F1-F6).
 */
@RunWith(RobolectricTestRunner::class)
class CsgCallTest {
    /**
     * Property initializers run for each instance, so every CsgCallTest, including those the other
     * classes create, owns a fresh server, relay and switch.
     */
    val server = StandInServer.start(0)
    private val relay = MediaRelay().start()
    /**
     * The switch takes the server's "switch" key store and the relay's port, and looks up public
     * keys and push tokens through the server's own functions. Its last lambda ignores its first
     * two arguments and returns whether the token is non-empty.
     */
    val switch = SignallingServer.tls(server.keyStores["switch"]!!, 443, relay.port, server::publicKey, server::pushToken) { _, _, token -> token.isNotEmpty() }.start()
    /**
     * The .message half goes into bob's server account as his public key, and .key is handed to
     * his media controller and used to seal texts to ann.
     */
    val bobKeys = sCore().createKeyPair()
    /**
     * A getter, so every read asks the provider again and sees the call service current at that
     * moment.
     */
    val callService get() = CsgProvider.instance.callService()

    @After
    fun stop() {
        switch.close()
        relay.close()
        server.stop()
    }

    /** Bob: answers calls, sends its voice once secured, keeps what it decrypts of ann's. */
    inner class Peer(uid: String = "uid-bob") {
        private val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, type: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        /**
         * The socket opens while Peer is constructed, so the switch must already be listening on
         * localhost:443.
         */
        private val socket = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }.socketFactory.createSocket("localhost", 443)
        /**
         * Set to 7 by call(), or to the id in an "incoming" message, and sent back with answer,
         * end and hangUp.
         */
        var callId = 0
        /**
         * When true, an incoming call is answered with "end" instead of "answer".
         */
        var rejects = false
        /**
         * Stays -1 until a "disconnected" message carries a cause code; the reject test polls it.
         */
        var cause = -1
        /**
         * Passed to the media controller to tell it which side placed the call; call() sets it and
         * "incoming" clears it.
         */
        private var caller = false
        /**
         * Volatile because the reader thread assigns it and the sender thread polls it.
         */
        @Volatile private var media: SecureRTSessionController? = null
        /**
         * Both queues hold plain frames: received gets what bob's controller decrypted, and sent
         * gets what bob encoded before encrypting. Media threads fill them while the test thread
         * reads them.
         */
        val received = ConcurrentLinkedQueue<ByteArray>()
        val sent = ConcurrentLinkedQueue<ByteArray>()

        init {
            // Registers at once with did-bob and a non-empty token; the uid defaults to uid-bob,
            // and cid's Peer passes uid-cid.
            send("op" to "register", "uid" to uid, "did" to "did-bob", "token" to "t")
            // Each line from the switch is one JSON object handed to on(); the daemon thread does
            // not keep the JVM alive once the test ends.
            thread(isDaemon = true) { socket.getInputStream().bufferedReader().forEachLine { on(JsonParser.parseString(it).asJsonObject) } }
            // Every 20 ms, while the current controller is secured, this thread encodes a fixed
            // 320-sample waveform, records the plain frame in sent and sends it encrypted through
            // the bridge.
            thread(isDaemon = true) {
                var index = 0
                var last: Any? = null
                while (true) {
                    val m = media
                    // An identity check, so a new controller for the next call restarts the frame
                    // index at 0, even if it replaces another non-null one.
                    if (m !== last) { index = 0; last = m }
                    // encode may return null, and then nothing is recorded or sent for that tick.
                    if (m != null && m.secured) m.codec.encoder.encode(ShortArray(320) { (it * 37 % 2000).toShort() })?.let { plain ->
                        sent.add(plain)
                        // The frame is sealed with the session id, its own length as the single
                        // size, and the running index, which is post-incremented: the first frame
                        // of a call goes out as 0, the next as 1.
                        m.bridge?.sendStreamData((m.cryptoCore as sCore).encrypt(m.sessionId, plain, intArrayOf(plain.size), index++))
                    }
                    Thread.sleep(20)
                }
            }
        }

        /**
         * Numbers become JSON numbers and everything else becomes a string. Each message is one
         * newline-terminated line, the same framing the reader thread splits on.
         */
        fun send(vararg fields: Pair<String, Any>) {
            val json = JsonObject().apply { fields.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) } }
            // Synchronized on the Peer so that lines written by the test thread and by the reader
            // thread (answering "incoming") do not interleave on the stream.
            synchronized(this) { socket.getOutputStream().apply { write("$json\n".toByteArray()); flush() } }
        }

        fun call() {
            caller = true
            // Bob's outgoing calls always use id 7, which hangUp and cid's end message send back.
            callId = 7
            send("op" to "call", "callId" to callId, "callee" to "uid-ann", "callerDid" to "did-bob")
        }

        private fun on(m: JsonObject) {
            // "incoming" is answered or ended at once. "connected" builds and starts bob's
            // controller from the relay address, session, and the Base64 key in the message, with
            // decrypted frames going to received. "disconnected" stores the cause and tears the
            // media down; any other op is ignored.
            when (m["op"].asString) {
                "incoming" -> { caller = false; callId = m["callId"].asInt; send("op" to if (rejects) "end" else "answer", "callId" to callId) }
                "connected" -> media = SecureRTSessionController({ _, _ -> }, m["relayIp"].asString, m["relayPort"].asInt, m["session"].asLong,
                    null, caller, sCore(), bobKeys.key, Base64.getDecoder().decode(m["key"].asString), { data, _ -> received.add(data) },
                    CodecImpl(DtmfEncoder(), DecoderImpl())).also { it.start() }
                "disconnected" -> { cause = m["cause"].asInt; end() }
            }
        }

        fun hangUp() {
            // Ends the call with cause 7 and tears down bob's media locally, without waiting for
            // the switch's reply.
            send("op" to "end", "callId" to callId, "cause" to 7)
            end()
        }

        private fun end() {
            // The controller is marked disconnecting before its bridge session ends. Clearing
            // media then stops the sender thread and resets its index for the next call.
            media?.apply { disconnecting = true; bridge?.endSession() }
            media = null
        }
    }

    /**
     * The steps run in one sequence: each call must end, and currentCall return to null, before
     * the next one starts.
     */
    @Test
    fun callsGoSecuredThroughTheRelayWithDtmfBannerHistoryAndReport() {
        signIn()
        // The contact is stored locally so the profile, PBX and history steps can find uid-bob;
        // CALL_STATS is switched on before the first call, whose stats report is checked below.
        CsgProvider.instance.storageAgent().contactRepository.createContact("uid-bob", "bob@example.com", "Bob Lee", 1, CsgContactOrigin.LOCAL_CREATION)
        CsgProvider.instance.userDetails().setSetting(CsgUserDetailsKey.CALL_STATS, true)
        // Bob's server account carries the Base64 .message key, the same bytes later expected as
        // his stored "score" key.
        server.accounts["bob@example.com"] = StandInServer.Account().apply { uid = "uid-bob"; publicKey = Base64.getEncoder().encodeToString(bobKeys.message) }
        val peer = Peer()

        // A call to the contact from its profile: a digit goes out, a wrong one is refused, the home screen shows the banner.
        val profile = Robolectric.buildActivity(CsgContactProfileActivity::class.java, Intent().putExtra("CONTACT_UID", "uid-bob")).setup().get()
        // The first child of the profile's action row starts the call.
        profile.findViewById<LinearLayout>(R.id.profile_actions).getChildAt(0).performClick()
        // Returns the call only once it is IN_CALL, typed as CallImpl for its session and
        // sendDtmf.
        val call = inCall()
        val screen = Robolectric.buildActivity(CsgCallActivity::class.java).setup().get()
        // Presses keypad child 4, then waits for a frame that bob decrypted to carry 0x15 at index
        // 1.
        screen.findViewById<LinearLayout>(R.id.call_keypad).getChildAt(4).performClick()
        waitFor { peer.received.any { it[1] == 0x15.toByte() } }
        // A value that is not a keypad digit, here "E", is refused by throwing
        // InvalidDtmfValueException.
        assertThrows(DialPadObserver.InvalidDtmfValueException::class.java) { call.sendDtmf("E") }
        val home = Robolectric.buildActivity(CsgStartupActivity::class.java).setup().get()
        // The banner must be visible with a minutes:seconds duration; "0:07" and "12:45" match,
        // while "7" or "0:7" do not.
        waitFor { home.findViewById<View>(R.id.action_bar_toolbar_call).visibility == View.VISIBLE &&
            home.findViewById<TextView>(R.id.action_bar_toolbar_call_duration).text.matches(Regex("\\d+:\\d\\d")) }
        // Waits for at least two collected metrics, matching the two data entries the report must
        // hold.
        waitFor { (call.callSession.getStatsTransport() as CsgVStatsTransport).metrics.size >= 2 }
        // Across all streams the relay carried, exactly two distinct first values must appear.
        assertEquals(2, relay.streams.map { it.first }.toSet().size)
        screen.findViewById<View>(R.id.call_hangup).performClick()
        waitFor { callService.currentCall == null }
        // The report file is named from the session's callUuid in the logs directory; it is
        // written asynchronously, so it is polled.
        val report = File(CsgPaths.getLogsDir(), "${call.callSession.callUuid}_stats.json")
        waitFor { report.exists() }
        val json = JsonParser.parseString(report.readText()).asJsonObject
        // The report must hold at least two data entries, a duration of at least 1 and a positive
        // timestamp.
        assertTrue(json["data"].asJsonArray.size() >= 2 && json["duration"].asInt >= 1 && json["timestamp"].asLong > 0)

        // A call to the contact's PBX extension, which the other side ends.
        val pbx = Intent().putExtra("ALIAS", "bob@example.com").putExtra("UID", "uid-bob")
        // Adds extension 204, named Desk, for bob's alias and uid; the list built below then shows
        // it at position 0.
        Robolectric.buildActivity(PbxAddActivity::class.java, pbx).setup().get().apply {
            findViewById<EditText>(R.id.edit_text_pbx_add_name).setText("Desk")
            findViewById<EditText>(R.id.edit_text_pbx_add_extension).setText("204")
            findViewById<View>(R.id.button_add_pbx_action).performClick()
        }
        val list = Robolectric.buildActivity(PbxListActivity::class.java, pbx).setup().get()
        // The row view from the adapter, built without a recycled view, is clicked to place the
        // call to the extension.
        list.mListView.adapter.getView(0, null, list.mListView).performClick()
        inCall()
        // Bob ends this call, so the app handles a hang-up from the remote side.
        peer.hangUp()
        waitFor { callService.currentCall == null }

        // A call from the contact, answered on the incoming call screen.
        peer.call()
        // Bob calls; waitFor returns as soon as a current call exists, in any state.
        waitFor { callService.currentCall }
        Robolectric.buildActivity(CsgIncomingCallActivity::class.java).setup().get().findViewById<View>(R.id.call_answer).performClick()
        inCall()
        peer.hangUp()
        waitFor { callService.currentCall == null }

        // A call to a contact who is offline ends at once, though the switch says so before the call is current.
        CsgProvider.instance.storageAgent().contactRepository.createContact("uid-cid", "cid@example.com", "Cid", 1, CsgContactOrigin.LOCAL_CREATION)
        // No Peer has registered uid-cid yet, so this call ends immediately with CALLEE_OFFLINE.
        Robolectric.buildActivity(CsgContactProfileActivity::class.java, Intent().putExtra("CONTACT_UID", "uid-cid")).setup().get()
            .findViewById<LinearLayout>(R.id.profile_actions).getChildAt(0).performClick()
        // Polls the single newest record matched by "Cid" until its cause is CALLEE_OFFLINE; no
        // other record matches "Cid".
        waitFor { CsgProvider.instance.messageService().loadCallRecords(0, 1, "Cid").singleOrNull()?.takeIf { it.disconnectCause == CsgDisconnectCause.CALLEE_OFFLINE } }
        waitFor { callService.currentCall == null }

        // No frame passed the relay plain; the answered calls are calls, none missed.
        assertTrue(relay.streams.none { (_, data) -> (peer.received + peer.sent).any { it.contentEquals(data) } })
        val rows = CsgProvider.instance.messageService().loadCallRecords(0, 10, "Bob")
        // Rows come newest first: bob's incoming call, placed third, heads the list, followed by
        // the PBX call and the profile call.
        assertEquals(listOf(true, false, false), rows.map { it.incoming })
        assertTrue(rows.all { it.disconnectCause == CsgDisconnectCause.SUCCESS })
        // Every incoming call so far was answered, so no missed call has been counted.
        assertTrue(CsgProvider.instance.notificationPoster().missedCallCounts.isEmpty())
        // The call left bob's real public key, as the switch handed it, as his messaging key.
        assertArrayEquals(bobKeys.message, CsgProvider.instance.storageAgent().contactRepository.findByUid("uid-bob")!!.getKey("score").key)

        // A call from the contact that nobody answers leaves the missed calls notification, which stays through the next call.
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Reads the text of the CALLS_ID notification, or null when none is posted.
        fun missed() = notifications.getNotification(NotificationPoster.CALLS_ID)?.let { shadowOf(it).contentText.toString() }
        peer.call()
        waitFor { callService.currentCall }
        // Bob gives up before anyone answers, which counts one missed call.
        peer.hangUp()
        waitFor { missed() == "1 missed calls" }
        peer.call()
        waitFor { callService.currentCall }
        Robolectric.buildActivity(CsgIncomingCallActivity::class.java).setup().get().findViewById<View>(R.id.call_answer).performClick()
        val answered = inCall()
        // Answering the next call leaves the missed-calls notification and its count unchanged.
        assertEquals("1 missed calls", missed())

        // Meanwhile cid calls (stored BUSY) and gives up: the call with the contact goes on and ends as ever.
        val cid = Peer("uid-cid")
        // A second Peer, registered as uid-cid on the same switch, calls while ann is talking to
        // bob.
        cid.call()
        // Cid's unanswered call raises the count in the text to 2.
        waitFor { missed() == "2 missed calls" }
        // Cid ends with cause 1, using id 7 from its own call().
        cid.send("op" to "end", "callId" to cid.callId, "cause" to 1)
        // The cancelled call is seen only through a CallEndedRecord log entry that mentions
        // CANCELLED.
        waitFor { ShadowLog.getLogsForTag("CallEndedRecord").any { "CANCELLED" in it.msg } }
        // The call with bob stays IN_CALL through cid's call.
        assertEquals(CsgCallState.IN_CALL, answered.state)
        peer.hangUp()
        waitFor { callService.currentCall == null }
        assertEquals(CsgDisconnectCause.SUCCESS, answered.disconnectCause)

        // Offline through the settings switch and back: nothing crashes, a text goes out and a call reaches IN_CALL.
        val crashes = ShadowLog.getLogsForTag("CrashRecord").size
        // The crash-log count taken just before lets only crashes logged after the reconnect fail
        // the test.
        val settings = Robolectric.buildActivity(CsgSettingsActivity::class.java).setup().get()
        // The same settings entry switches the connection off here and back on two steps later.
        settings.findViewById<View>(R.id.csg_settings_connection).performClick()
        waitFor { !CsgProvider.instance.connectionController().isConnected() }
        settings.findViewById<View>(R.id.csg_settings_connection).performClick()
        waitFor { CsgProvider.instance.connectionController().isConnected() }
        val bobId = CsgProvider.instance.storageAgent().contactRepository.findByUid("uid-bob")!!.id
        val chat = Robolectric.buildActivity(CsgMessagingActivity::class.java, Intent().putExtra(CsgMessagingActivity.CONTACT_ID, bobId)).setup().get()
        chat.findViewById<EditText>(R.id.csg_messaging_input).setText("back online")
        chat.findViewById<View>(R.id.csg_messaging_send).performClick()
        // A type 3 message addressed to uid-bob on the server shows the text went out after
        // reconnecting.
        waitFor { server.messages.any { it["recipient"].asString == "uid-bob" && it["type"].asInt == 3 } }
        assertEquals(listOf<String>(), ShadowLog.getLogsForTag("CrashRecord").drop(crashes).map { it.msg })
        // The profile activity built at the start is reused for the last call.
        profile.findViewById<LinearLayout>(R.id.profile_actions).getChildAt(0).performClick()
        inCall()
        peer.hangUp()
        waitFor { callService.currentCall == null }

        // The calls' media sessions are closed, their threads with them.
        waitFor { Thread.getAllStackTraces().keys.none { it.name == "SecureRTSession" } }
    }

    /** Ann signs in on the sign-in screen, the microphone granted. */
    fun signIn() {
        // Microphone permission is granted before the sign-in screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Email and password must match the text typed into the sign-in screen below.
        server.accounts["ann@example.com"] = StandInServer.Account().apply {
            uid = "uid-ann"; email = "ann@example.com"; password = "secret1"; firstName = "Ann"; verified = true
        }
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The active network is given internet capability before the sign-in screen is built.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val signIn = Robolectric.buildActivity(CsgSignInActivity::class.java).setup().get()
        signIn.findViewById<EditText>(R.id.sign_in_email).setText("ann@example.com")
        signIn.findViewById<EditText>(R.id.sign_in_password).setText("secret1")
        // The server's own URL is typed as the server to sign in against.
        signIn.findViewById<EditText>(R.id.sign_in_server).setText(server.url())
        signIn.findViewById<View>(R.id.sign_in_button).performClick()
        // Any exception while reading the signalling stack counts as not yet connected.
        waitFor { runCatching { (CsgProvider.instance.signallingStack() as SignallingImpl).isConnected() }.getOrDefault(false) }
        // Then waits until the server holds ann's public key, which the switch looks up through
        // server::publicKey.
        waitFor { server.publicKey("uid-ann") }
    }

    /**
     * No call, or a call in any state other than IN_CALL, keeps waitFor polling.
     */
    fun inCall(): CallImpl = waitFor { (callService.currentCall as CallImpl?)?.takeIf { it.state == CsgCallState.IN_CALL } }

    /** Polls (up to 60 s), letting the app's clock and main thread run meanwhile. */
    fun <T> waitFor(what: () -> T?): T {
        // The deadline is measured in real time: 60 s from the first poll.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            // Runs the main looper forward by 20 ms each round, so the app's posted work and
            // timers run between polls.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            // Both null and false mean "not yet"; any other value, such as true or a call, is
            // returned at once.
            what()?.takeIf { it != false }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}

/** The same app and switch (CsgCallTest's), each test in a JVM of its own: a call by push (F2), Play services on the device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CsgPlayServices::class], instrumentedPackages = ["com.google.android.gms.common"])
class CsgCallByPushTest {
    /**
     * Built by hand, this instance supplies the server, relay, switch and helpers; its stop() is
     * forwarded below.
     */
    private val calls = CsgCallTest()

    @After
    fun stop() = calls.stop()

    @Test
    fun callWhileOffTheSwitchRingsOnceThePushIsDeliveredAndIsAnswered(): Unit = with(calls) {
        signIn()
        server.accounts["bob@example.com"] = StandInServer.Account().apply { uid = "uid-bob"; publicKey = Base64.getEncoder().encodeToString(bobKeys.message) }
        // Waits for ann's push token to reach the server, then takes the app off the switch
        // through settings.
        waitFor { server.pushToken("uid-ann") }
        val settings = Robolectric.buildActivity(CsgSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.csg_settings_connection).performClick()
        waitFor { !CsgProvider.instance.connectionController().isConnected() }

        // Bob's call waits, alerting, for the push the switch sends; delivered, it rings once the app is back on the switch.
        Peer().call()
        // poll() yields null until the switch has queued a push; the second element of that push
        // is delivered as raw_data.
        deliverPush("raw_data" to waitFor { switch.sentPushes.poll() }.second)
        // Back on the switch, the app receives the waiting call, which then rings.
        settings.findViewById<View>(R.id.csg_settings_connection).performClick()
        waitFor { callService.currentCall }
        Robolectric.buildActivity(CsgIncomingCallActivity::class.java).setup().get().findViewById<View>(R.id.call_answer).performClick()
        inCall()
    }
}

/** The same: calls rejected on either side (F1, F2). */
@RunWith(RobolectricTestRunner::class)
class CsgCallRejectTest {
    private val calls = CsgCallTest()

    @After
    fun stop() = calls.stop()

    @Test
    fun aRejectedCallReachesTheCallerAsRejected(): Unit = with(calls) {
        signIn()
        CsgProvider.instance.storageAgent().contactRepository.createContact("uid-bob", "bob@example.com", "Bob Lee", 1, CsgContactOrigin.LOCAL_CREATION)
        val peer = Peer()
        peer.call()
        waitFor { callService.currentCall }
        // Ann rejects on the incoming call screen; bob's stored cause must then equal REJECTED's
        // code.
        Robolectric.buildActivity(CsgIncomingCallActivity::class.java).setup().get().findViewById<View>(R.id.call_reject).performClick()
        waitFor { peer.cause == CsgDisconnectCause.REJECTED.code }
        waitFor { callService.currentCall == null }

        // Now bob answers the call ann places with "end" instead of "answer".
        peer.rejects = true
        Robolectric.buildActivity(CsgContactProfileActivity::class.java, Intent().putExtra("CONTACT_UID", "uid-bob")).setup().get()
            .findViewById<LinearLayout>(R.id.profile_actions).getChildAt(0).performClick()
        val history = { CsgProvider.instance.messageService().loadCallRecords(0, 10, "Bob") }
        // Waits for two records, neither still showing IN_CALL as its cause.
        waitFor { history().size == 2 && history().none { it.disconnectCause == CsgDisconnectCause.IN_CALL } }
        // Newest first: ann's outgoing call refused by bob, then bob's incoming call that ann
        // rejected, both REJECTED.
        assertEquals(listOf(false, true).map { it to CsgDisconnectCause.REJECTED }, history().map { it.incoming to it.disconnectCause })
    }
}

/** The same: a text that arrives during a call (F1, notifications). */
@RunWith(RobolectricTestRunner::class)
class CsgCallNotificationsTest {
    private val calls = CsgCallTest()

    @After
    fun stop() = calls.stop()

    @Test
    fun aTextDuringACallLeavesTheCallNotificationAndOutlivesTheCall(): Unit = with(calls) {
        signIn()
        CsgProvider.instance.storageAgent().contactRepository.createContact("uid-bob", "bob@example.com", "Bob Lee", 1, CsgContactOrigin.LOCAL_CREATION)
        server.accounts["bob@example.com"] = StandInServer.Account().apply { uid = "uid-bob"; publicKey = Base64.getEncoder().encodeToString(bobKeys.message) }
        val peer = Peer()
        Robolectric.buildActivity(CsgContactProfileActivity::class.java, Intent().putExtra("CONTACT_UID", "uid-bob")).setup().get()
            .findViewById<LinearLayout>(R.id.profile_actions).getChildAt(0).performClick()
        inCall()
        // The device starts the in-call service from the intent the app hands it.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric does not start services on its own, so the intent the app started is taken
        // and its service is created here.
        val service = Robolectric.buildService(CsgInCallForegroundService::class.java, app.nextStartedService).create()
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // The notification with id 1 is read as the in-call notification.
        val inCallTitle = { shadowOf(notifications.getNotification(1)).contentTitle.toString() }
        assertEquals("Call in progress", inCallTitle())

        // Bob, his key known, texts; the switch tells the app.
        val contacts = CsgProvider.instance.storageAgent().contactRepository
        // Bob's .message key is stored under "score" with version k1 before his text arrives.
        contacts.saveKey(contacts.findByUid("uid-bob")!!, "score", "k1", bobKeys.message)
        // The text is sealed with bobKeys.key and ann's public key from her user crypto details.
        val sealed = CryptoWorker(sCore()).encryptMessage("hi Ann".toByteArray(), bobKeys.key, CsgProvider.instance.userCryptoDetails().publicKey)
        server.messages.add(JsonObject().apply {
            addProperty("guid", "guid-1"); addProperty("sender", "uid-bob"); addProperty("recipient", "uid-ann"); addProperty("type", 3)
            addProperty("mimeType", "text/plain"); addProperty("timestamp", System.currentTimeMillis())
            addProperty("content", Base64.getEncoder().encodeToString(sealed))
        })
        // The switch notifies ann with an empty payload; the message itself stays on the server.
        switch.notify("uid-ann", """{"type":"msg_new","payload":{}}""")
        val newMessages = { notifications.getNotification(NotificationPoster.MESSAGES_ID)?.let { shadowOf(it).contentText.toString() } }
        waitFor { newMessages() == "1 new messages" }
        assertEquals("Call in progress", inCallTitle())

        // The call ends: the app stops the service, the device destroys it; the text's notification stays.
        peer.hangUp()
        waitFor { callService.currentCall == null }
        // The app asked for the in-call service to stop; the test destroys the service itself
        // before checking that the message notification remains.
        assertEquals(CsgInCallForegroundService::class.java.name, app.nextStoppedService.component!!.className)
        service.destroy()
        assertEquals("1 new messages", newMessages())
    }
}

/** The same: the switch connection taken down and at once up again (F1). */
@RunWith(RobolectricTestRunner::class)
class CsgSwitchReconnectTest {
    private val calls = CsgCallTest()

    @After
    fun stop() = calls.stop()

    @Test
    fun aConnectionUpAgainRightAfterItsDisconnectClosesTheOldSocketAndKeepsTheNew(): Unit = with(calls) {
        signIn()
        val signalling = CsgProvider.instance.signallingStack() as SignallingImpl
        // A second Connection is built from the app's switch URL and pinned key, separate from the
        // app's own connection.
        val connection = Connection(signalling, RuntimeEnvironment.getApplication(), CsgProvider.instance.urlProvider.switchUrl, signalling.switchPinnedKey!!)
        connection.listener = null
        connection.connect()
        // Waits for the first socket of a connected Connection.
        var last = waitFor { connection.socket?.takeIf { connection.isConnected } }
        // Ten rounds of disconnect followed at once by connect. Each round needs a new socket,
        // with the previous one closed, and 300 ms later the new one must still be open and
        // connected.
        repeat(10) {
            connection.disconnect()
            connection.connect()
            val next = waitFor { connection.socket?.takeIf { it !== last && connection.isConnected } }
            waitFor { last.isClosed }
            Thread.sleep(300)
            assertTrue(connection.isConnected && !next.isClosed)
            last = next
        }
        connection.disconnect()
    }
}
