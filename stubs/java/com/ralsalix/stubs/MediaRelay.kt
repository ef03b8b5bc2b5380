// Stand-in for the media relay: pairs the two peers of a session (UDP) and forwards their packets to each other.
package com.ralsalix.stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

class MediaRelay(private val socket: DatagramSocket = DatagramSocket(0)) : Closeable {
    private val peers = ConcurrentHashMap<Int, MutableList<SocketAddress>>()
    val port: Int get() = socket.localPort
    /** The stream payloads it passed on, with their senders: what the relay sees of the calls. */
    val streams = ConcurrentLinkedQueue<Pair<SocketAddress, ByteArray>>()

    fun start(): MediaRelay {
        thread(name = "MediaRelay", isDaemon = true) {
            val buffer = ByteArray(65536)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { socket.receive(packet) } catch (e: Exception) { break }
                handle(packet.data.copyOf(packet.length), packet.socketAddress)
            }
        }
        return this
    }

    private fun send(data: ByteArray, to: SocketAddress) = socket.send(DatagramPacket(data, data.size, to))

    private fun handle(data: ByteArray, from: SocketAddress) {
        if (data.size < 10) return
        val kind = data[0]
        val session = ByteBuffer.wrap(data, 1, 4).int
        val members = peers.getOrPut(session) { mutableListOf() }
        synchronized(members) {
            when (kind) {
                RtStackLib.HELLO -> {
                    if (from !in members && members.size < 2) members.add(from)
                    // Every member learns how many have joined (carried in the index field).
                    members.forEach { send(RtStackLib.packet(RtStackLib.JOINED, session, members.size, 0, ByteArray(0)), it) }
                }
                RtStackLib.BYE -> { members.remove(from); members.forEach { send(data, it) } }
                else -> if (from in members) {
                    if (kind == RtStackLib.STREAM) streams.add(from to data.copyOfRange(10, data.size))
                    members.filter { it != from }.forEach { send(data, it) }
                    if (kind == RtStackLib.PING && members.size < 2) send(RtStackLib.packet(RtStackLib.JOINED, session, members.size, 0, ByteArray(0)), from)
                }
            }
        }
    }

    override fun close() = socket.close()
}
