// Stand-in for the absent libsc3_sstack: the signalling stack, speaking JSON lines with the stand-in switch (SignallingServer).
package com.prireto.sc3.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Base64

object SStackLib {
    private const val DISCONNECTED = 0; private const val CONNECTING = 1; private const val CONNECTED = 2
    private const val NOT_CONNECTED = 3

    class Stack(val uid: String, val did: String) {
        var state = DISCONNECTED
        val client = HashMap<String, Any>()       // OS, version, language, fingerprint, device type
        var timeouts = intArrayOf(20, 30, 60)      // create, ring, connect (s)
        var pingInterval = 60L
        var lastSent = 0L
        var connectingSince = 0L
        var pongDue = 0L
        var features = 0
        var enforced = 0
        var nextCallId = 1
        val ringing = HashMap<Int, Long>()          // outgoing calls alerting, since
        val rx = StringBuilder()
    }

    private val gson = Gson()
    private val stacks = HashMap<Long, Stack>()
    private var nextHandle = 1L

    /** Calls the SStack method the native library would call back (found by name, as JNI does). */
    private fun up(name: String, vararg args: Any?): Any? =
        Class.forName("com.prireto.sc3.sstack.SStack", true, SStackLib::class.java.classLoader)
            .methods.first { it.name == name && it.parameterCount == args.size }.invoke(null, *args)

    private fun stack(h: Long) = synchronized(stacks) { stacks[h] } ?: throw IllegalArgumentException("no stack $h")
    private fun now() = System.currentTimeMillis() / 1000

    private fun send(h: Long, vararg fields: Pair<String, Any?>): Boolean {
        val json = JsonObject()
        fields.forEach { (k, v) -> json.add(k, gson.toJsonTree(v)) }
        val data = (json.toString() + "\n").toByteArray()
        stack(h).lastSent = now()
        return (up("onTxData", h, data, data.size) as Byte).toInt() == 0
    }

    private fun setState(h: Long, state: Int) {
        val s = stack(h)
        if (s.state == state) return
        s.state = state
        if (state == CONNECTING) s.connectingSince = now()
        up("onConnectionChange", h, state)
    }

    @JvmStatic fun doInit(uid: String, uidLen: Byte, did: String, didLen: Byte, listener: Long): Long =
        synchronized(stacks) { nextHandle++.also { stacks[it] = Stack(uid, did) } }
    @JvmStatic fun initIds() {}
    @JvmStatic fun doSetTxDataCallback(h: Long): Byte = 0
    @JvmStatic fun doSetErrorCallback(h: Long) {}
    @JvmStatic fun doSetNotificationCallback(h: Long) {}
    @JvmStatic fun doSetConnectionChangeCallback(h: Long) {}
    @JvmStatic fun doSetCallStateChangeCallback(h: Long) {}
    @JvmStatic fun doSetIncomingCallCallback(h: Long) {}
    @JvmStatic fun doSetCallConnectedCallback(h: Long) {}
    @JvmStatic fun doSetCallDisconnectCallback(h: Long) {}
    @JvmStatic fun doSetClientLanguage(h: Long, value: String, len: Byte) { stack(h).client["language"] = value }
    @JvmStatic fun doSetClientVersion(h: Long, value: String, len: Byte) { stack(h).client["version"] = value }
    @JvmStatic fun doSetOSVersion(h: Long, value: String, len: Byte) { stack(h).client["os"] = value }
    @JvmStatic fun doSetFingerprint(h: Long, value: String, len: Byte) { stack(h).client["fingerprint"] = value }
    @JvmStatic fun doSetDeviceType(h: Long, type: Byte) { stack(h).client["deviceType"] = type }
    @JvmStatic fun doSetCallTimeouts(h: Long, create: Int, ring: Int, connect: Int) { stack(h).timeouts = intArrayOf(create, ring, connect) }
    /** FAST pings every 15 s, SLOW every 60 s. */
    @JvmStatic fun doSetPingMode(h: Long, interval: Long, mode: Byte) { stack(h).pingInterval = if (mode.toInt() == 1) 15 else 60 }
    /** A stack that is gone (or never was) is DISCONNECTED. */
    @JvmStatic fun doGetConnectionState(h: Long): Int = synchronized(stacks) { stacks[h]?.state } ?: DISCONNECTED
    @JvmStatic fun doGetEnabledFeatures(h: Long, out: IntArray): Int { out[0] = stack(h).features; return 0 }
    @JvmStatic fun doGetEnforcedFeatures(h: Long, out: IntArray): Int { out[0] = stack(h).enforced; return 0 }

    /** Registers on the switch with the signalling token; CONNECTED follows the switch's answer. */
    @JvmStatic fun doConnect(h: Long, token: String, tokenLen: Int): Int {
        val s = stack(h)
        setState(h, CONNECTING)
        return if (send(h, "op" to "register", "uid" to s.uid, "did" to s.did, "token" to token, "client" to s.client)) 0
        else NOT_CONNECTED.also { setState(h, DISCONNECTED) }
    }

    @JvmStatic fun doDisconnect(h: Long) {
        if (stack(h).state != DISCONNECTED) send(h, "op" to "bye")
        setState(h, DISCONNECTED)
        synchronized(stacks) { stacks.remove(h) }
    }

    @JvmStatic fun doPutRawPushData(h: Long, json: String, len: Int): Int =
        if (stack(h).state == CONNECTED && send(h, "op" to "push", "data" to json)) 0 else NOT_CONNECTED

    @JvmStatic fun doInitiateCall(h: Long, callee: String, calleeLen: Short, calleeType: Byte, callerUid: ByteArray, callerUidLen: Byte,
                                  callerDid: ByteArray, callerDidLen: Byte, callId: Int): Short {
        val s = stack(h)
        if (s.state != CONNECTED) return 0
        val id = s.nextCallId++
        return if (send(h, "op" to "call", "callId" to id, "callee" to callee, "calleeType" to calleeType,
                "callerUid" to String(callerUid), "callerDid" to String(callerDid))) id.toShort() else 0
    }

    @JvmStatic fun doProcessIncomingCall(h: Long, callId: Short, callerUid: ByteArray, uidLen: Byte, callerDid: ByteArray, didLen: Byte,
                                         calleeType: Int): Boolean = stack(h).state == CONNECTED && send(h, "op" to "ringing", "callId" to callId)
    @JvmStatic fun doAnswerCall(h: Long, callId: Short): Boolean = send(h, "op" to "answer", "callId" to callId)
    @JvmStatic fun doEndCall(h: Long, callId: Short): Boolean { stack(h).ringing.remove(callId.toInt()); return send(h, "op" to "end", "callId" to callId) }

    /** Keep-alive, and the connect, pong and ring timeouts. */
    @JvmStatic fun doOneSecondTick(h: Long, time: Long) {
        val s = stack(h)
        when {
            s.state == CONNECTING && time - s.connectingSince >= s.timeouts[0] -> {
                up("onError", h, 10, "connect timeout"); setState(h, DISCONNECTED)
            }
            s.state == CONNECTED && s.pongDue in 1..time -> {
                up("onError", h, 11, "pong timeout"); setState(h, DISCONNECTED)
            }
            s.state == CONNECTED && time - s.lastSent >= s.pingInterval -> {
                if (s.pongDue == 0L) s.pongDue = time + 30
                send(h, "op" to "ping")
            }
        }
        s.ringing.filterValues { time - it >= s.timeouts[1] }.keys.forEach {
            s.ringing.remove(it)
            send(h, "op" to "end", "callId" to it)
            up("onCallDisconnect", h, it.toShort(), 11, 0, "no answer")
        }
    }

    /** Bytes from the switch: one JSON message a line. */
    @JvmStatic fun doPutRxData(h: Long, payload: ByteArray, len: Int): Int {
        val s = stack(h)
        val lines = synchronized(s) {
            s.rx.append(String(payload, 0, len))
            val end = s.rx.lastIndexOf("\n")
            if (end < 0) emptyList() else s.rx.substring(0, end).split("\n").also { s.rx.delete(0, end + 1) }
        }
        lines.filter { it.isNotBlank() }.forEach { receive(h, gson.fromJson(it, JsonObject::class.java)) }
        return 0
    }

    private fun receive(h: Long, m: JsonObject) {
        val s = stack(h)
        fun int(k: String) = m[k].asInt
        fun str(k: String) = m[k]?.takeIf { !it.isJsonNull }?.asString
        when (str("op")) {
            "registered" -> { s.features = int("features"); s.enforced = int("enforced"); setState(h, CONNECTED) }
            "pong" -> s.pongDue = 0
            "error" -> {
                up("onError", h, int("code"), str("reason") ?: "")
                if (m["fatal"]?.asBoolean == true) setState(h, DISCONNECTED)
            }
            "notify" -> str("data")!!.toByteArray().let { up("onNotification", h, int("type").toByte(), it, it.size) }
            "incoming" -> {
                val taken = up("onIncomingCall", h, int("callId").toShort(), str("uid"), str("alias"), str("did")) as Boolean
                if (!taken) send(h, "op" to "end", "callId" to int("callId"), "cause" to 0)
            }
            "call_state" -> {
                if (int("state") == 3) s.ringing[int("callId")] = now() else s.ringing.remove(int("callId"))
                up("onCallStateChange", h, int("callId").toShort(), int("state"))
            }
            "connected" -> {
                val key = Base64.getDecoder().decode(str("key"))
                val ip = str("relayIp")!!.split(".").map { it.toInt().toByte() }.toByteArray()
                up("onCallConnected", h, int("callId").toShort(), 0.toByte(), int("flags").toByte(), 0, key.size.toLong(),
                    key.size.toByte(), key, int("session"), true, int("relayPort"), ip)
            }
            "disconnected" -> {
                s.ringing.remove(int("callId"))
                up("onCallDisconnect", h, int("callId").toShort(), int("cause"), int("errorType"), str("reason") ?: "")
            }
        }
    }
}
