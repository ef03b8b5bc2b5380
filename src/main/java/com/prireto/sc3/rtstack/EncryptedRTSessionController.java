package com.prireto.sc3.rtstack;

import com.prireto.sc3.crypto.CryptoCore;
import com.prireto.sc3.crypto.enums.CoreKeyOptionsEnum;
import com.prireto.sc3.crypto.enums.CoreSessionOptionsEnum;
import com.prireto.sc3.crypto.exceptions.CryptoCoreException;
import com.prireto.sc3.crypto.sCore;
import com.prireto.sc3.rtstack.codec.CodecImpl;
import com.prireto.sc3.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class EncryptedRTSessionController
        extends SecureRTSessionController {

    public final CryptoCore cryptoCore2;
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
        ByteArrayOutputStream bdos = new ByteArrayOutputStream(112);
        bdos.write(sharedSecret, 0, 32);
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) 17);
        bdos.write(bytes, 0, 16);
        bdos.write(sharedSecret, 0, 32);
        bytes = new byte[16];
        Arrays.fill(bytes, (byte) 34);
        bdos.write(bytes, 0, 16);
        bytes = new byte[16];
        Arrays.fill(bytes, (byte) 0);
        bdos.write(bytes, 0, 16);
        bytes = bdos.toByteArray();

        String tmp = "shared key ";
        tmp += Utils.bytesToHex(bytes);
        try {
            ((sCore) cryptoCore2).setSessionKey(cryptoSessionId, bytes, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
            return;
        } catch (CryptoCoreException e) {
            bridge.endSession();
        }
    }

    @Override
    public void onControlData(int type, byte b, byte[] data) {
        int[] arrayOfInt = new int[1];
        arrayOfInt[0] = data.length;
        try {
            data = ((sCore) cryptoCore2).decrypt(cryptoSessionId, data, arrayOfInt, isInitiator ? type + 32768 : type + 0);
            super.onControlData(type, b, data);
            return;
        } catch (CryptoCoreException e) {
            bridge.endSession();
        }
    }

    @Override
    public long sendKey() {
        long l = 0L;
        if (keyExchangePending) {
            byte[] data = ((sCore) cryptoCore2).getKeyExchange(sessionId).keyExchangeData;
            if (data != null) {
                if (data.length > 0) {
                    int[] arrayOfInt = new int[1];
                    arrayOfInt[0] = data.length;
                    try {
                        data = ((sCore) cryptoCore2).encrypt(cryptoSessionId, data,
                                arrayOfInt,
                                isInitiator ? sequenceCounter++ + 0 : sequenceCounter++ + 32768);
                        l = data.length;
                        bridge.sendControlData((byte) 0, data);
                    } catch (CryptoCoreException cryptoCoreException) {
                        bridge.endSession();
                    }
                }
            }
        }
        return l;
    }

    @Override
    public void close() {
        synchronized (this) {
            ((sCore) cryptoCore2).destroySession(cryptoSessionId);
            super.close();
            return;
        }
    }
}
