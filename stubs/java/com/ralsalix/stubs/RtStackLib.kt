// Stand-in for the absent librtstack-interop: a media session over the stand-in relay (MediaRelay), with keep-alive and jitter.
package com.ralsalix.stubs

import com.ralsalix.stubs.NativeHeap.Subclass
import java.nio.ByteBuffer
import kotlin.math.abs

object RtStackLib {
    // SessionState and Error ordinals.
    const val DISCONNECTED = 0; const val CONNECTING = 1; const val CONNECTED_TO_SERVER = 2
    const val CONNECTED_TO_CLIENT = 3; const val DISCONNECTING = 4
    private const val CONNECT_TIMEOUT = 0; private const val SERVER_PING_TIMEOUT = 1; private const val CLIENT_PING_TIMEOUT = 2

    /** Packet kinds on the relay: [kind:1][session:4][index:4][type:1][payload]. */
    const val HELLO: Byte = 0; const val JOINED: Byte = 1; const val PING: Byte = 2; const val PONG: Byte = 3
    const val CONTROL: Byte = 4; const val STREAM: Byte = 5; const val BYE: Byte = 6

    fun packet(kind: Byte, session: Int, index: Int, type: Byte, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(10 + payload.size).put(kind).putInt(session).putInt(index).put(type).put(payload).array()

    class Session(val id: Int, private val observer: Long) {
        var state = DISCONNECTED
        var keepAliveMs = 10_000
        var since = 0L                 // when the state was entered
        var lastFromRelay = 0L
        var lastFromPeer = 0L
        var controlIndex = 0
        var streamIndex = 0
        var jitterMs = 0.0
        var lastArrival = 0L
        var lastStreamIndex = -1

        private fun observer() = NativeHeap.get(observer) as Subclass
        private fun state(new: Int) {
            if (state == new) return
            state = new; since = System.currentTimeMillis()
            observer().call(5, new)
        }
        private fun send(kind: Byte, index: Int = 0, type: Byte = 0, payload: ByteArray = ByteArray(0)) {
            val data = NativeHeap.binary(packet(kind, id, index, type, payload))
            try { observer().call(1, data) } finally { NativeHeap.release(data) }
        }

        @Synchronized fun connect() { state(CONNECTING); send(HELLO) }
        @Synchronized fun end() {
            if (state == DISCONNECTED) return
            state(DISCONNECTING); send(BYE); state(DISCONNECTED)
        }
        // Each packet takes its index even when it can't go out: the peer decrypts by index.
        @Synchronized fun sendControl(type: Byte, data: ByteArray) { val i = controlIndex++; if (state >= CONNECTED_TO_SERVER) send(CONTROL, i, type, data) }
        @Synchronized fun sendStream(data: ByteArray) { val i = streamIndex++; if (state == CONNECTED_TO_CLIENT) send(STREAM, i, 0, data) }

        /** Keep-alive towards the relay and the peer, and the timeouts. */
        @Synchronized fun tick() {
            val now = System.currentTimeMillis()
            when {
                state == CONNECTING && now - since > keepAliveMs -> { observer().call(4, CONNECT_TIMEOUT); state(DISCONNECTED) }
                state >= CONNECTED_TO_SERVER && state < DISCONNECTING && now - lastFromRelay > keepAliveMs -> {
                    observer().call(4, SERVER_PING_TIMEOUT); state(DISCONNECTED)
                }
                state == CONNECTED_TO_CLIENT && now - lastFromPeer > keepAliveMs -> { observer().call(4, CLIENT_PING_TIMEOUT); state(CONNECTED_TO_SERVER) }
                state >= CONNECTED_TO_SERVER && state < DISCONNECTING -> send(PING)
            }
        }

        @Synchronized fun receive(raw: ByteArray) {
            if (state == DISCONNECTED || state == DISCONNECTING) return
            val b = ByteBuffer.wrap(raw)
            val kind = b.get(); b.getInt(); val index = b.getInt(); val type = b.get()
            val payload = ByteArray(b.remaining()).also { b.get(it) }
            val now = System.currentTimeMillis()
            lastFromRelay = now
            when (kind) {
                JOINED -> { if (state == CONNECTING) state(CONNECTED_TO_SERVER); if (index == 2) { lastFromPeer = now; state(CONNECTED_TO_CLIENT) } }
                PING -> { lastFromPeer = now; if (state == CONNECTED_TO_SERVER) state(CONNECTED_TO_CLIENT); send(PONG) }
                PONG -> lastFromPeer = now
                CONTROL -> { lastFromPeer = now; deliver(3, index, type, payload) }
                STREAM -> {
                    lastFromPeer = now
                    // RFC 3550 interarrival jitter, for 20 ms frames.
                    if (lastStreamIndex >= 0) jitterMs += (abs((now - lastArrival) - (index - lastStreamIndex) * 20.0) - jitterMs) / 16
                    lastArrival = now; lastStreamIndex = index
                    deliver(2, index, null, payload)
                }
                BYE -> state(CONNECTED_TO_SERVER)
            }
        }

        private fun deliver(slot: Int, index: Int, type: Byte?, payload: ByteArray) {
            val data = NativeHeap.binary(payload)
            try { if (type == null) observer().call(slot, index, data) else observer().call(slot, index, type, data) } finally { NativeHeap.release(data) }
        }
    }

    private fun session(h: Long) = NativeHeap.get(h) as Session

    @JvmStatic fun rtstack_session_create(id: Long, observer: Long): Long = NativeHeap.put(Session(id.toInt(), NativeHeap.retain(observer)))
    @JvmStatic fun rtstack_session_connect(h: Long) = session(h).connect()
    @JvmStatic fun rtstack_session_end(h: Long) = session(h).end()
    @JvmStatic fun rtstack_session_destroy(h: Long) = session(h).end()
    @JvmStatic fun rtstack_session_tick(h: Long) = session(h).tick()
    @JvmStatic fun rtstack_session_set_rx_keep_alive_timeout(h: Long, timeout: Int) { session(h).keepAliveMs = timeout }
    @JvmStatic fun rtstack_session_get_average_jitter_in_ms(h: Long): Int = session(h).jitterMs.toInt()
    @JvmStatic fun rtstack_session_recv_raw_data(h: Long, data: Long) = try { session(h).receive(NativeHeap.bytes(data)) } finally { NativeHeap.release(data) }
    @JvmStatic fun rtstack_session_send_stream_data(h: Long, data: Long) = try { session(h).sendStream(NativeHeap.bytes(data)) } finally { NativeHeap.release(data) }
    @JvmStatic fun rtstack_session_send_control_data(h: Long, type: Byte, data: Long) =
        try { session(h).sendControl(type, NativeHeap.bytes(data)) } finally { NativeHeap.release(data) }

    // Calls on an observer (Kotlin's, through its vtable).
    private fun observer(h: Long) = NativeHeap.get(h) as Subclass
    @JvmStatic fun rtstack_sessionobserver_on_tx_data(h: Long, data: Long): Boolean = observer(h).call(1, data) as Boolean
    @JvmStatic fun rtstack_sessionobserver_on_stream_data(h: Long, index: Int, data: Long) { observer(h).call(2, index, data) }
    @JvmStatic fun rtstack_sessionobserver_on_control_data(h: Long, index: Int, type: Byte, data: Long) { observer(h).call(3, index, type, data) }
    @JvmStatic fun rtstack_sessionobserver_on_error(h: Long, error: Int) { observer(h).call(4, error) }
    @JvmStatic fun rtstack_sessionobserver_on_state_changed(h: Long, state: Int) { observer(h).call(5, state) }
}
