/*
 * A daemon reader thread blocks on receive until close clears connected and closes the socket,
 * which ends the blocked receive with an exception; send addresses each packet to the relay.
 */
package com.prireto.sc3.rtstack.connection;

import com.prireto.sc3.logging.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * The UDP socket of one call to its media relay. Each datagram received goes to the listener.
 */
public class Connection {

    public interface ConnectionListener {
        void onDataReceived(byte[] data);
    }

    /**
     * Volatile so the reader thread sees the write from close; it stays false if the socket could
     * not be opened.
     */
    public volatile boolean connected = false;
    private final InetSocketAddress relay;
    private DatagramSocket socket;

    public Connection(final ConnectionListener listener, String host, int port) {
        relay = new InetSocketAddress(host, port);
        try {
            // The no-argument constructor binds the socket to any free local port.
            socket = new DatagramSocket();
            connected = true;
        } catch (SocketException e) {
            Logger.error("Connection", "Cannot open the media relay socket", e);
            // On failure no reader thread starts and socket stays null; close checks for that.
            return;
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // One 64 KiB buffer is reused: each datagram is copied out at its received length
                // before the next receive overwrites it.
                byte[] buffer = new byte[65536];
                while (connected) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        break;
                    }
                    listener.onDataReceived(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            }
        }, "MediaRelayReader");
        // As a daemon, the reader does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    public void send(byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, relay));
        } catch (IOException e) {
            Logger.error("Connection", "Cannot send to the media relay", e);
        }
    }

    public void close() {
        connected = false;
        if (socket != null) {
            socket.close();
        }
    }
}
