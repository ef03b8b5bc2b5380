package com.prireto.sc3.attachments;

import com.prireto.sc3.crypto.CryptoCore;
import com.prireto.sc3.crypto.enums.CoreKeyOptionsEnum;
import com.prireto.sc3.crypto.enums.CoreSessionOptionsEnum;
import com.prireto.sc3.crypto.sCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Encrypts attachments with a new key each: the encrypted data, then its 32-byte tag. The key is
 * the attachment's key material.
 */
public class CryptoWorker {
    private static final int CHUNK_SIZE = 256 * 1024;
    private static final int TAG_SIZE = 32;

    private final sCore core;

    public CryptoWorker(CryptoCore core) {
        this.core = (sCore) core;
    }

    public void encryptAttachment(InputStream input, AttachmentListener listener) throws IOException {
        byte[] key = core.createKey(CoreKeyOptionsEnum.SCORE_TYPE_SYM1).key;
        int sessionId = core.createSession(null, null, null, true, CoreSessionOptionsEnum.SCORE_FILE_DATA).sessionId;
        try {
            core.setSessionKey(sessionId, key, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
            byte[] chunk = new byte[CHUNK_SIZE];
            for (int length = input.read(chunk); length != -1; length = input.read(chunk)) {
                listener.onDataEncrypted(core.encryptChunk(sessionId, chunk, new int[]{length}, 0));
            }
            byte[] tag = new byte[TAG_SIZE];
            core.finishEncryption(sessionId, tag, new int[]{TAG_SIZE}, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
            listener.onDataEncrypted(tag);
            listener.onKeyCreated(key);
        } finally {
            core.closeSession(sessionId);
            input.close();
        }
    }

    /** Decrypts what encryptAttachment wrote; a wrong key or altered data throws CryptoCoreException. */
    public byte[] decrypt(InputStream input, byte[] keyMaterial) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[CHUNK_SIZE];
        for (int n = input.read(chunk); n != -1; n = input.read(chunk)) {
            out.write(chunk, 0, n);
        }
        input.close();
        byte[] data = out.toByteArray();
        if (data.length < TAG_SIZE) {
            throw new IOException("Encrypted file is too short");
        }
        int length = data.length - TAG_SIZE;
        int sessionId = core.createSession(null, null, null, false, CoreSessionOptionsEnum.SCORE_FILE_DATA).sessionId;
        try {
            core.setSessionKey(sessionId, keyMaterial, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
            byte[] plain = core.decryptChunk(sessionId, data, new int[]{length}, 0);
            core.finishDecryption(sessionId, Arrays.copyOfRange(data, length, data.length), new int[]{TAG_SIZE}, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
            return plain;
        } finally {
            core.closeSession(sessionId);
        }
    }

    public interface AttachmentListener {
        void onDataEncrypted(byte[] data) throws IOException;

        void onKeyCreated(byte[] key);
    }
}
