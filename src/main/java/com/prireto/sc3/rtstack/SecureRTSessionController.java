/*
 * Runs the key exchange that secures a voice call before audio starts. The constructor opens a
 * crypto voice session and a handler thread. scheduleKeyExchange posts keyExchangeTask there; the
 * task sends pending key data through the bridge, reposts itself while data remains and polls the
 * crypto core's status. Secured or success statuses store keys and post an OnCallSecuredEvent,
 * error statuses end the session, and incoming control data restarts the cycle. SCHEDULE_LOCK,
 * shared by all instances, serializes task runs with scheduling and cancelling.
 */
package com.prireto.sc3.rtstack;

import android.os.Handler;
import android.os.HandlerThread;

import com.prireto.sc3.crypto.CryptoCore;
import com.prireto.sc3.crypto.enums.CoreReturnEnum;
import com.prireto.sc3.crypto.enums.CoreSessionOptionsEnum;
import com.prireto.sc3.crypto.exceptions.CryptoCoreException;
import com.prireto.sc3.crypto.sCore;
import com.prireto.sc3.crypto.struct.CryptoSessionStruct;
import com.prireto.sc3.eventbus.events.rtstack.OnCallSecuredEvent;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.logging.records.calling.MediaRelayRecord;
import com.prireto.sc3.rtstack.codec.CodecImpl;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

public class SecureRTSessionController
        extends BaseRTSessionController {
    public static final Object SCHEDULE_LOCK = new Object();
    /**
     * TimeUnit gives 20000 ms, and integer division by 60 leaves 333, the number of reposts
     * rescheduleKeyExchange allows.
     */
    public static final long MAX_SECURING_ATTEMPTS = TimeUnit.SECONDS.toMillis(20L) / 60L;
    public final CryptoCore cryptoCore;
    public final EventBus eventBus = EventBus.getDefault();
    public final Handler eventHandler;
    public final Runnable keyExchangeTask = new Runnable() {
        public final void rescheduleKeyExchange(long ms) {
            if (!secured) {
                // The delay is the byte count just sent, read as milliseconds, with a 60 ms floor:
                // 200 bytes wait 200 ms, while 40 bytes wait 60 ms.
                long delayMs = Math.max(ms, 60L);
                Logger.log(new MediaRelayRecord("Rescheduling key exchange", host, port));
                // Once sendKeyExchange finds nothing left to send, keyExchangePending is already
                // false here. The task is then not reposted, but the status below is still checked
                // once.
                if (!disconnecting && keyExchangePending) {
                    boolean timedOut = true;
                    // The post-increment compares the old count, so calls 1 to 333 repost and the
                    // 334th call ends the session.
                    if (securingAttempts++ < SecureRTSessionController.MAX_SECURING_ATTEMPTS) {
                        timedOut = false;
                    } else {
                        Logger.log(new MediaRelayRecord("Securing timed out. Disconnecting", host, port));
                        if (!disconnecting) {
                            bridge.endSession();
                        }
                    }
                    if (!timedOut) {
                        keyHandler.removeCallbacks(this);
                        keyHandler.postDelayed(this, delayMs);
                    }
                }
                final CryptoSessionStruct cryptoSessionStruct = ((sCore) cryptoCore).isSecured(sessionId, sessionKey);
                final CoreReturnEnum coreStatus = cryptoSessionStruct.status;
                Logger.log(new MediaRelayRecord("Checking SCORE secure status: " + coreStatus, host, port));
                switch (coreStatus) {
                    default:
                        break;

                    case SCORE_KEY_EXCHANGE_PENDING:
                        return;
                    case SCORE_SECURED:
                    case SCORE_SECURED_NEW_KEY:
                        needsSecuring = false;
                        // startAudio cancels the key exchange, which removes any repost made above
                        // while one is pending.
                        startAudio(cryptoSessionStruct);
                        final OnCallSecuredEvent secured = new OnCallSecuredEvent(true);
                        // The event goes through eventHandler, which shares the key thread's
                        // looper, so eventBus.post runs on that thread after this run returns.
                        // cancelKeyExchange clears only keyHandler's queue, so it leaves this
                        // event in place.
                        eventHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                eventBus.post(secured);
                            }
                        });
                        break;
                    case SCORE_SUCCESS:
                        // Plain success still starts audio with the returned keys, but keeps
                        // needsSecuring true and reports the call as not secured.
                        needsSecuring = true;
                        startAudio(cryptoSessionStruct);
                        final OnCallSecuredEvent unsecured = new OnCallSecuredEvent(false);
                        eventHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                eventBus.post(unsecured);
                            }
                        });
                        break;
                    case SCORE_ERROR_8:
                    case SCORE_ERROR_36:
                    case SCORE_ERROR_37:
                        // These statuses stop all key traffic before ending the bridge session.
                        cancelKeyExchange();
                        bridge.endSession();
                        break;
                }

            } else {
                Logger.log(new MediaRelayRecord("Call is secured", host, port));
                cancelKeyExchange();
            }
        }

        @Override
        public void run() {
            // Holding SCHEDULE_LOCK keeps schedule and cancel calls from changing
            // keyExchangePending in the middle of a round.
            synchronized (SecureRTSessionController.SCHEDULE_LOCK) {
                if (keyExchangePending) {
                    long result = sendKeyExchange();
                    rescheduleKeyExchange(result);
                }
            }
        }

        public final long sendKeyExchange() {
            Logger.log(new MediaRelayRecord("Sending key", host, port));
            long sentBytes = sendKey();
            // Zero bytes means the crypto core has no more key data, which ends the sending phase
            // of this round.
            if (sentBytes == 0L) {
                Logger.log(new MediaRelayRecord("Key exchange completed", host, port));
                keyExchangePending = false;
            }
            return sentBytes;
        }
    };

    public final Handler keyHandler;
    public final CodecImpl codec;

    public final RTSessionRxListener rxListener;
    public SecureRTSessionListener listener;
    public boolean secureRequested;
    /**
     * Set by close; it stops the key task from reposting or ending the session.
     */
    public volatile boolean disconnecting;
    public volatile boolean wasConnected;
    public int securingAttempts;
    public int statusCode;
    public volatile boolean secured;
    /**
     * Written from the key thread and from callers; it gates sending, reposting and scheduling.
     */
    public volatile boolean keyExchangePending;
    public byte[] sessionKey;
    public byte[] mediaKey;
    public volatile boolean needsSecuring;
    public long createdAt;
    public int sessionId;
    public final VoiceDataPreparer voiceDataPreparer;

    public SecureRTSessionController(SecureRTSessionListener secureRTSessionListener, String host, int port, long sessionId, byte[] sessionKey, boolean isInitiator, CryptoCore cryptoCore, byte[] localEcdhPrivate, byte[] remoteEcdhPublic, RTSessionRxListener rtSessionRxListener, CodecImpl codec) {
        super(host, port, sessionId);
        this.voiceDataPreparer = new VoiceDataPreparer();
        this.securingAttempts = 0;
        this.disconnecting = false;
        this.listener = null;
        this.statusCode = 0;
        this.secured = false;
        this.keyExchangePending = false;
        this.needsSecuring = true;
        this.createdAt = 0L;

        Logger.log(new MediaRelayRecord("Creating Secure RT session", host, port));
        this.rxListener = rtSessionRxListener;
        this.codec = codec;
        // The thread is started before getLooper so the handler gets its looper. The same looper
        // also backs eventHandler below.
        HandlerThread keyHandlerThread = new HandlerThread("SecureRTSession");
        keyHandlerThread.start();
        this.keyHandler = new Handler(keyHandlerThread.getLooper());
        this.listener = secureRTSessionListener;
        this.cryptoCore = cryptoCore;
        // Here sessionId is the long parameter, which the base class also used as the bridge's
        // local id. The int sessionId field instead holds the crypto core's session id.
        this.createdAt = sessionId;
        Logger.log(new MediaRelayRecord("Creating new SCORE session", this.host, this.port));
        try {
            // A null or empty session key opens the session without one and leaves the sessionKey
            // field null.
            if (sessionKey != null && sessionKey.length > 0) {
                this.sessionId = ((sCore) this.cryptoCore).createSession(localEcdhPrivate, remoteEcdhPublic, sessionKey, isInitiator, CoreSessionOptionsEnum.SCORE_VOICE).sessionId;
                this.sessionKey = sessionKey;
            } else {
                this.sessionId = ((sCore) this.cryptoCore).createSession(localEcdhPrivate, remoteEcdhPublic, null, isInitiator, CoreSessionOptionsEnum.SCORE_VOICE).sessionId;
                this.sessionKey = null;
            }
        } catch (CryptoCoreException e) {
            Logger.log(new MediaRelayRecord(e, this.host, this.port));
            this.bridge.endSession();
        }
        this.eventHandler = new Handler(keyHandlerThread.getLooper());
    }

    public final void startAudio(CryptoSessionStruct cryptoSessionStruct) {
        Logger.log(new MediaRelayRecord("Call secured, starting audio", host, port));
        cancelKeyExchange();
        mediaKey = cryptoSessionStruct.mediaKey;
        sessionKey = cryptoSessionStruct.sessionKey;
        secured = true;
    }

    public String getKeyString() {
        // Decodes with the platform default charset, and throws NullPointerException while
        // sessionKey is null.
        return new String(sessionKey);
    }

    public class VoiceDataPreparer {
        public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    }

    public enum State {
        DISCONNECTED,
        CONNECTING,
        SECURING,
        SECURED,
        DISCONNECTING,
        RECONNECTING,
        UNKNOWN;
    }

    public interface RTSessionRxListener {
        public void onReceive(byte[] voiceData, int sequence);
    }

    public interface SecureRTSessionListener {
        public void onStateChanged(long sessionId, State state);
    }

    public final void scheduleKeyExchange() {
        // The unlocked check skips the lock when a round is already pending; the flag itself is
        // set under SCHEDULE_LOCK.
        if (!keyExchangePending) {
            synchronized (SCHEDULE_LOCK) {
                keyExchangePending = true;
                // Removing before posting keeps a single queued task, which runs as soon as the
                // key thread is free.
                keyHandler.removeCallbacks(keyExchangeTask);
                keyHandler.post(keyExchangeTask);
            }
        }
    }

    public final void cancelKeyExchange() {
        if (keyExchangePending) {
            synchronized (SCHEDULE_LOCK) {
                keyExchangePending = false;
                // A null token removes every callback and message of keyHandler, including the
                // task and its reposts, but not messages posted through eventHandler.
                keyHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Sends pending key exchange data.
     *
     * @return number of bytes sent, 0 when nothing is left to send
     */
    public long sendKey() {
        long result = 0L;
        final byte[] keyExchData = ((sCore) cryptoCore).getKeyExchange(sessionId).keyExchangeData;
        if ((keyExchData != null) && (keyExchData.length > 0)) {
            // Returns the plain data length, which the key task uses as its next delay; the data
            // is sent as control type 0.
            result = keyExchData.length;
            bridge.sendControlData((byte) 0, keyExchData);
        }
        return result;
    }

    @Override
    public void close() {
        synchronized (this) {
            // Set first, so a key task that is already running does not repost or end the session
            // during teardown.
            disconnecting = true;
            cancelKeyExchange();
            ((sCore) cryptoCore).destroySession(sessionId);
            codec.encoder.close();
            super.close();
            // The key and event handlers' thread ends once the events already posted are delivered.
            keyHandler.getLooper().quitSafely();
        }
    }

    @Override
    public void onControlData(int index, byte type, byte[] data) {
        ((sCore) cryptoCore).processKeyExchange(sessionId, data);
        // Clearing the flag lets the guard in scheduleKeyExchange pass, so any reply data is sent
        // at once on the key thread.
        keyExchangePending = false;
        scheduleKeyExchange();
    }

}
