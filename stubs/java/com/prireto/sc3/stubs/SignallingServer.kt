// Stand-in for the signalling switch: registers devices, relays calls and notifications between them over JSON lines,
// and stands in for the service that wakes a device for a call by push.
package com.prireto.sc3.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.Closeable
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random

/**
 * Serves on [server] (plain or TLS). A device registers when [authorize] accepts its uid, did and
 * token (by default any token). Calls are put through to the relay at [relayHost]:[relayPort], each
 * side handed the other's public key as the key directory [publicKey] holds it (uid to key).
 * Feature bits granted at registration: [features]. A call to a user with no device on the switch but a
 * push token ([pushToken], uid to token) waits, alerting, for that device to hand back the push (see [sentPushes]).
 */
class SignallingServer(private val server: ServerSocket, private val relayHost: String = "127.0.0.1",
                       private val relayPort: Int = 0, private val features: Int = 0x3FFFF,
                       private val publicKey: (String) -> ByteArray? = { null },
                       private val pushToken: (String) -> String? = { null },
                       private val authorize: (String, String, String) -> Boolean = { _, _, token -> token.isNotEmpty() }) : Closeable {
    private inner class Client(val socket: Socket) {
        val out: OutputStream = socket.getOutputStream()
        var uid: String? = null
        @Synchronized fun send(vararg fields: Pair<String, Any?>) {
            val json = JsonObject()
            fields.forEach { (k, v) -> json.add(k, gson.toJsonTree(v)) }
            out.write((json.toString() + "\n").toByteArray()); out.flush()
        }
    }
    /** One call: each side knows it by its own id; the callee's device is null while the call waits for it (push). */
    private class Call(val caller: Client, val callerId: Int, var callee: Client?, val calleeId: Int, val calleeUid: String, val callerDid: String?) {
        var answered = false
        fun other(c: Client) = if (c === caller) callee else caller
        fun idOf(c: Client) = if (c === caller) callerId else calleeId
    }

    private val gson = Gson()
    private val clients = ConcurrentHashMap<String, Client>()
    private val calls = ConcurrentHashMap.newKeySet<Call>()
    private val ids = AtomicInteger(100)
    val port: Int get() = server.localPort

    fun start(): SignallingServer {
        thread(name = "SignallingServer", isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(name = "SignallingServer-client", isDaemon = true) { serve(Client(socket)) }
            }
        }
        return this
    }

    /** Sends a notification ({"type":..., "payload":...}) to a registered user; false when offline. */
    fun notify(uid: String, notification: String): Boolean = clients[uid]?.send("op" to "notify", "type" to 0, "data" to notification) != null

    /** The pushes the switch would send to wake a device for a call, as push token to raw data, in order. */
    val sentPushes = ConcurrentLinkedQueue<Pair<String, String>>()

    /** Raw push data the devices' stacks handed on, as uid to data, in arrival order. */
    val pushes = ConcurrentLinkedQueue<Pair<String?, String?>>()

    /** Revokes a registered user's device (0x407C) or orders it wiped (0x407B), telling the app; false when offline. */
    fun revoke(uid: String): Boolean = unregister(uid, 0x407C, "device revoked")
    fun wipe(uid: String): Boolean = unregister(uid, 0x407B, "remote wipe")
    private fun unregister(uid: String, code: Int, reason: String): Boolean =
        clients.remove(uid)?.send("op" to "error", "code" to code, "reason" to reason, "fatal" to true) != null

    private fun serve(client: Client) {
        try {
            client.socket.getInputStream().bufferedReader().forEachLine { line ->
                if (line.isNotBlank()) handle(client, gson.fromJson(line, JsonObject::class.java))
            }
        } catch (e: Exception) {
        } finally {
            drop(client)
        }
    }

    private fun handle(client: Client, m: JsonObject) {
        fun str(k: String) = m[k]?.takeIf { !it.isJsonNull }?.asString
        fun call(id: Int) = calls.firstOrNull { (it.caller === client || it.callee === client) && it.idOf(client) == id }
        when (str("op")) {
            "register" -> if (!authorize(str("uid") ?: "", str("did") ?: "", str("token") ?: "")) {
                client.send("op" to "error", "code" to 0x4072, "reason" to "device authentication failed", "fatal" to true)
            } else {
                client.uid = str("uid")
                clients.put(client.uid!!, client)?.takeIf { it !== client }?.socket?.close()
                client.send("op" to "registered", "features" to features, "enforced" to 0)
            }
            "ping" -> client.send("op" to "pong")
            "call" -> {
                val id = m["callId"].asInt
                val uid = str("callee")!!.substringBefore('#')
                val callee = clients[uid]
                val token = if (callee == null) pushToken(uid) else null
                if (callee == null && token == null) {
                    client.send("op" to "error", "code" to 0x440F, "reason" to "callee offline")
                    client.send("op" to "disconnected", "callId" to id, "cause" to 8, "errorType" to 0, "reason" to "callee offline")
                } else {
                    val call = Call(client, id, callee, ids.incrementAndGet(), uid, str("callerDid")).also { calls.add(it) }
                    client.send("op" to "call_state", "callId" to id, "state" to 2)
                    client.send("op" to "call_state", "callId" to id, "state" to 3)
                    if (callee != null) offer(call, callee) else sentPushes.add(token!! to """{"callId":${call.calleeId},"caller":"${client.uid}"}""")
                }
            }
            "answer" -> call(m["callId"].asInt)?.let { c ->
                c.answered = true
                val session = Random.nextInt(1, Int.MAX_VALUE)
                listOfNotNull(c.caller, c.callee).forEach {
                    it.send("op" to "call_state", "callId" to c.idOf(it), "state" to 4)
                    val key = Base64.getEncoder().encodeToString(c.other(it)?.uid?.let(publicKey) ?: ByteArray(0))
                    it.send("op" to "connected", "callId" to c.idOf(it), "key" to key, "session" to session,
                        "relayIp" to relayHost, "relayPort" to relayPort, "flags" to 0)
                }
            }
            "end" -> call(m["callId"].asInt)?.let { c ->
                calls.remove(c)
                // Unanswered, the callee rejected it (2) or the caller cancelled it (1).
                val cause = m["cause"]?.asInt ?: if (c.answered) 7 else if (client === c.callee) 2 else 1
                c.other(client)?.let { it.send("op" to "disconnected", "callId" to c.idOf(it), "cause" to cause, "errorType" to 0, "reason" to "ended") }
            }
            "bye" -> client.socket.close()
            "push" -> {
                pushes.add(client.uid to str("data"))
                // Push data of a call waiting for this user's device: the call is offered to it.
                val id = runCatching { gson.fromJson(str("data"), JsonObject::class.java)["callId"].asInt }.getOrNull()
                calls.firstOrNull { it.callee == null && it.calleeUid == client.uid && it.calleeId == id }?.let { it.callee = client; offer(it, client) }
            }
        }
    }

    private fun offer(c: Call, callee: Client) =
        callee.send("op" to "incoming", "callId" to c.calleeId, "uid" to c.caller.uid, "alias" to c.caller.uid, "did" to c.callerDid)

    private fun drop(client: Client) {
        client.uid?.let { clients.remove(it, client) }
        calls.filter { it.caller === client || it.callee === client }.forEach { c ->
            calls.remove(c)
            val other = c.other(client) ?: return@forEach
            try { other.send("op" to "disconnected", "callId" to c.idOf(other), "cause" to 9, "errorType" to 0, "reason" to "peer lost") } catch (e: Exception) {}
        }
    }

    override fun close() = server.close()

    companion object {
        /** A switch on TLS with the key in [keyStore] (empty password), on 127.0.0.1:[port]. */
        @JvmStatic fun tls(keyStore: KeyStore, port: Int, relayPort: Int, publicKey: (String) -> ByteArray? = { null },
                           pushToken: (String) -> String? = { null }, authorize: (String, String, String) -> Boolean): SignallingServer {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, CharArray(0)) }
            val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            return SignallingServer(context.serverSocketFactory.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), relayPort = relayPort, publicKey = publicKey, pushToken = pushToken, authorize = authorize)
        }
    }
}
