/*
 * Wraps a CryptoCore session for two jobs: attachment files under a fresh symmetric key, and
 * messages under a key derived from an X25519 agreement between the user's private key and a
 * contact's public key. Each operation opens its own session, feeds the data, finishes with a
 * 32-byte tag and closes the session in finally, so no session outlives a call. Decryption splits
 * the tag, and for messages also the leading salt, off the stored bytes and passes the tag to
 * finishDecryption. A mismatch there surfaces as CryptoCoreException.
 */
package com.prireto.sc3.attachments;

import com.prireto.sc3.crypto.CryptoCore;
import com.prireto.sc3.crypto.enums.CoreKeyOptionsEnum;
import com.prireto.sc3.crypto.enums.CoreSessionOptionsEnum;
import com.prireto.sc3.crypto.exceptions.CryptoCoreException;
import com.prireto.sc3.crypto.sCore;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Encrypts attachments with a new key each: the encrypted data, then its 32-byte tag. The key is
 * the attachment's key material.
 */
public class CryptoWorker {
    /**
     * This is the read size, 262144 bytes. The last read may fill only part of the buffer.
     */
    private static final int CHUNK_SIZE = 256 * 1024;
    private static final int TAG_SIZE = 32;
    private static final int SALT_SIZE = 16;

    private final sCore core;

    public CryptoWorker(CryptoCore core) {
        // Any CryptoCore that is not an sCore fails here with ClassCastException.
        this.core = (sCore) core;
    }

    public void encryptAttachment(InputStream input, AttachmentListener listener) throws IOException {
        byte[] key = core.createKey(CoreKeyOptionsEnum.SCORE_TYPE_SYM1).key;
        int sessionId = core.createSession(null, null, null, true, CoreSessionOptionsEnum.SCORE_FILE_DATA).sessionId;
        try {
            core.setSessionKey(sessionId, key, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
            byte[] chunk = new byte[CHUNK_SIZE];
            // The buffer is reused, so only the first length bytes of each read are passed on. The
            // listener gets each encrypted chunk in read order.
            for (int length = input.read(chunk); length != -1; length = input.read(chunk)) {
                listener.onDataEncrypted(core.encryptChunk(sessionId, chunk, new int[]{length}, 0));
            }
            byte[] tag = new byte[TAG_SIZE];
            core.finishEncryption(sessionId, tag, new int[]{TAG_SIZE}, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
            // The tag follows the data, and the key is reported last, only after every chunk has
            // been encrypted. If anything throws, onKeyCreated is never called.
            listener.onDataEncrypted(tag);
            listener.onKeyCreated(key);
        } finally {
            core.closeSession(sessionId);
            // The method owns the input stream and closes it on both success and failure.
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
        // The whole file is held in memory. For example, a 1000-byte file gives 968 bytes of
        // encrypted data followed by the 32-byte tag that ends it.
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

    /**
     * A message for the contact whose public key is keyData: salt, encrypted data, tag. Its key comes
     * from the local user's privateKey and keyData (the contact gets the same from its private key
     * and our public key) with the salt, so each message has a key of its own.
     */
    public byte[] encryptMessage(byte[] content, byte[] privateKey, byte[] keyData) {
        // Sixteen random bytes are taken from the front of a new symmetric key. They are written
        // first so the reader can derive the same message key.
        byte[] salt = Arrays.copyOf(core.createKey(CoreKeyOptionsEnum.SCORE_TYPE_SYM1).key, SALT_SIZE);
        int sessionId = core.createSession(null, null, messageKey(privateKey, keyData, salt), true, CoreSessionOptionsEnum.SCORE_EMAIL_DATA).sessionId;
        try {
            byte[] data = core.encryptChunk(sessionId, content, new int[]{content.length}, 0);
            byte[] tag = new byte[TAG_SIZE];
            core.finishEncryption(sessionId, tag, new int[]{TAG_SIZE}, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(salt, 0, SALT_SIZE);
            out.write(data, 0, data.length);
            out.write(tag, 0, TAG_SIZE);
            return out.toByteArray();
        } finally {
            core.closeSession(sessionId);
        }
    }

    /** Reads what encryptMessage wrote, from the contact whose public key is keyData; null when it can't be read. */
    public byte[] decryptMessage(byte[] content, byte[] privateKey, byte[] keyData) {
        if (content.length < SALT_SIZE + TAG_SIZE) {
            return null;
        }
        // For 100 bytes of content: salt is bytes 0..15, encrypted data is bytes 16..67 (52
        // bytes), and the tag is bytes 68..99.
        int length = content.length - SALT_SIZE - TAG_SIZE;
        int sessionId = core.createSession(null, null, messageKey(privateKey, keyData, Arrays.copyOf(content, SALT_SIZE)), false, CoreSessionOptionsEnum.SCORE_EMAIL_DATA).sessionId;
        try {
            byte[] plain = core.decryptChunk(sessionId, Arrays.copyOfRange(content, SALT_SIZE, SALT_SIZE + length), new int[]{length}, 0);
            core.finishDecryption(sessionId, Arrays.copyOfRange(content, SALT_SIZE + length, content.length), new int[]{TAG_SIZE}, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
            return plain;
        } catch (CryptoCoreException e) {
            return null;
        } finally {
            core.closeSession(sessionId);
        }
    }

    /** The 64-byte key shared by the owners of privateKey and publicKey, for this salt. */
    private static byte[] messageKey(byte[] privateKey, byte[] publicKey, byte[] salt) {
        X25519Agreement agreement = new X25519Agreement();
        agreement.init(new X25519PrivateKeyParameters(privateKey, 0));
        // This is the raw X25519 shared secret. It is identical on both sides because each side
        // uses its own private key with the other's public key.
        byte[] secret = new byte[agreement.getAgreementSize()];
        agreement.calculateAgreement(new X25519PublicKeyParameters(publicKey, 0), secret, 0);
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] key = new byte[64];
            // Bytes 0..31 are SHA-256(secret, salt, 0) and bytes 32..63 are SHA-256(secret, salt,
            // 1). digest() resets the digest, so the second round starts clean.
            for (byte half = 0; half < 2; half++) {
                sha256.update(secret);
                sha256.update(salt);
                sha256.update(half);
                System.arraycopy(sha256.digest(), 0, key, half * 32, 32);
            }
            return key;
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoCoreException("SHA-256 failed: " + e);
        }
    }

    public interface AttachmentListener {
        void onDataEncrypted(byte[] data) throws IOException;

        void onKeyCreated(byte[] key);
    }
}
