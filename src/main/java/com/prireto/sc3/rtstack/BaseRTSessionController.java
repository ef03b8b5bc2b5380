/*
 * Owns one relay connection and one media session bridge for a call. The constructor builds both,
 * start connects the bridge and ticks it from a timer once a second, received bytes go to the
 * bridge, and send forwards to the connection. close tears down once, nulling bridge and
 * connection so later calls do nothing. Timer ticks and cancelTimer share timerLock, while close,
 * isConnected and send share the object's monitor.
 */
package com.prireto.sc3.rtstack;

import com.prireto.sc3.rtstack.connection.Connection;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseRTSessionController implements Connection.ConnectionListener, RtStackSessionBridge.Listener {

    public final String host;
    public final int port;

    public final String tag;

    public RtStackSessionBridge bridge;
    public Connection connection;

    public Timer timer = new Timer();
    public Object timerLock = new Object();

    public BaseRTSessionController(String host, int port, long createdLocalId) {
        this.tag = this.getClass().getSimpleName();

        this.host = host;
        this.port = port;

        bridge = new RtStackSessionBridge(createdLocalId);
        connection = new Connection(this, host, port);
    }

    /**
     * Opens the media session and ticks it every second.
     */
    public void start() {
        bridge.connect(this);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (timerLock) {
                    if (bridge != null) {
                        bridge.startTicking();
                    }
                }
            }
        }, 1000, 1000);
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Read into a local once, so a concurrent close that nulls the field between the check and
        // the call cannot cause a NullPointerException.
        RtStackSessionBridge bridge = this.bridge;
        if (bridge != null) {
            bridge.recvRawData(data);
        }
    }

    public synchronized void close() {
        // The bridge null check turns a second close into a no-op.
        if (bridge != null) {
            cancelTimer();
            connection.close();
            connection = null;
            bridge.destroySession();
            bridge = null;
        }
    }

    public final void cancelTimer() {
        synchronized (timerLock) {
            // A cancelled Timer accepts no new tasks, so start cannot be called again after close.
            timer.cancel();
            timer.purge();
        }
    }

    public boolean isConnected() {
        synchronized (this) {
            return connection != null && connection.connected;
        }
    }

    public void send(byte[] data) {
        synchronized (this) {
            if (connection != null) {
                connection.send(data);
            }
        }
    }
}
