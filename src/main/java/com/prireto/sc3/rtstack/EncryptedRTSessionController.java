/*
 * Adds a second, symmetric crypto session on top of the voice session. The constructor opens this
 * session and keys it from the shared secret. Incoming control data is decrypted with it before
 * the base class processes the key exchange, and outgoing key exchange data is encrypted with it
 * before being sent. Encryption and decryption use opposite sequence ranges depending on
 * isInitiator. close destroys this extra session before the base class destroys the voice session.
 */
package com.prireto.sc3.rtstack;

import com.prireto.sc3.crypto.CryptoCore;
import com.prireto.sc3.crypto.enums.CoreKeyOptionsEnum;
import com.prireto.sc3.crypto.enums.CoreSessionOptionsEnum;
import com.prireto.sc3.crypto.exceptions.CryptoCoreException;
import com.prireto.sc3.crypto.sCore;
import com.prireto.sc3.rtstack.codec.CodecImpl;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class EncryptedRTSessionController
        extends SecureRTSessionController {

    public final CryptoCore cryptoCore2;
    /**
     * Sequence number for outgoing encryption, advanced once per encrypted send in either role.
     */
    public int sequenceCounter = 0;

    public int cryptoSessionId;
    public boolean isInitiator;

    public EncryptedRTSessionController(SecureRTSessionListener secureRTSessionListener, String host, int port, long sessionId, byte[] sessionKey, boolean isInitiator, CryptoCore cryptoCore, byte[] localEcdhPrivate, byte[] remoteEcdhPublic, RTSessionRxListener rxListener, CodecImpl codec, byte[] sharedSecret) {
        super(secureRTSessionListener, host, port, sessionId, sessionKey, isInitiator, cryptoCore, localEcdhPrivate, remoteEcdhPublic, rxListener, codec);

        this.cryptoCore2 = cryptoCore;
        this.isInitiator = isInitiator;
        try {
            cryptoSessionId = ((sCore) cryptoCore2).createSession(null, null, null, this.isInitiator, CoreSessionOptionsEnum.SCORE_EMAIL_DATA).sessionId;
        } catch (CryptoCoreException cryptoCoreException) {
            bridge.endSession();
        }
        // Symmetric key material: secret, 0x11 fill, secret, 0x22 fill, zero fill
        ByteArrayOutputStream keyMaterial = new ByteArrayOutputStream(112);
        keyMaterial.write(sharedSecret, 0, 32);
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) 17);
        keyMaterial.write(bytes, 0, 16);
        keyMaterial.write(sharedSecret, 0, 32);
        bytes = new byte[16];
        Arrays.fill(bytes, (byte) 34);
        keyMaterial.write(bytes, 0, 16);
        bytes = new byte[16];
        Arrays.fill(bytes, (byte) 0);
        keyMaterial.write(bytes, 0, 16);
        bytes = keyMaterial.toByteArray();

        try {
            ((sCore) cryptoCore2).setSessionKey(cryptoSessionId, bytes, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
        } catch (CryptoCoreException e) {
            bridge.endSession();
        }
    }

    @Override
    public void onControlData(int index, byte type, byte[] data) {
        int[] dataLength = new int[1];
        dataLength[0] = data.length;
        try {
            // The initiator decrypts with the index plus 32768, so index 5 becomes 32773. The
            // other side uses the index unchanged, mirroring the offset sendKey applies to its own
            // counter.
            data = ((sCore) cryptoCore2).decrypt(cryptoSessionId, data, dataLength, isInitiator ? index + 32768 : index);
            super.onControlData(index, type, data);
        } catch (CryptoCoreException e) {
            bridge.endSession();
        }
    }

    @Override
    public long sendKey() {
        long sentBytes = 0L;
        // Unlike the base version, nothing is fetched or sent unless a key exchange is pending.
        if (keyExchangePending) {
            byte[] data = ((sCore) cryptoCore2).getKeyExchange(sessionId).keyExchangeData;
            if (data != null) {
                if (data.length > 0) {
                    int[] dataLength = new int[1];
                    dataLength[0] = data.length;
                    try {
                        data = ((sCore) cryptoCore2).encrypt(cryptoSessionId, data,
                                dataLength,
                                isInitiator ? sequenceCounter++ : sequenceCounter++ + 32768);
                        // The count is of the encrypted bytes, which the key task then uses as its
                        // next delay in milliseconds.
                        sentBytes = data.length;
                        bridge.sendControlData((byte) 0, data);
                    } catch (CryptoCoreException cryptoCoreException) {
                        bridge.endSession();
                    }
                }
            }
        }
        return sentBytes;
    }

    @Override
    public void close() {
        synchronized (this) {
            ((sCore) cryptoCore2).destroySession(cryptoSessionId);
            super.close();
        }
    }
}
