// Stand-in for the maker's native crypto engine (sCore): the members the app calls, done with the JDK
// (AES-CTR, HMAC-SHA256, PBKDF2, SHA-256) and BouncyCastle (X25519).
package com.prireto.sc3.crypto;

import com.prireto.sc3.crypto.enums.CoreKeyOptionsEnum;
import com.prireto.sc3.crypto.enums.CoreReturnEnum;
import com.prireto.sc3.crypto.enums.CoreSessionOptionsEnum;
import com.prireto.sc3.crypto.exceptions.CryptoCoreException;
import com.prireto.sc3.crypto.struct.CryptoSessionStruct;
import com.prireto.sc3.crypto.struct.CryptoStruct;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class sCore extends CryptoCore {
    private static final String VERSION = "3";
    private static final int SALT = 16, TAG = 16, PBKDF2_ROUNDS = 20000;
    private static final SecureRandom prng = new SecureRandom();
    private static int nextSession = 1;

    private final Map<Integer, Session> sessions = new HashMap<>();

    /** One session: a key (AES-256 || HMAC-SHA256 key) and, for files, a running stream and MAC. */
    private static class Session {
        boolean encrypt;
        CoreSessionOptionsEnum kind;
        byte[] key;
        Cipher stream;
        Mac mac;
        byte[] salt, localPrivate, remotePublic, ephemeralPrivate, peerEphemeral;
    }

    public static int doInitEngine(String config) {
        return 0;
    }

    /** Writes len[0] bytes of the engine's random state (a seed for the next start) into out. */
    public static int doExportPRNG(byte[] out, int[] len) {
        byte[] seed = new byte[len[0]];
        prng.nextBytes(seed);
        System.arraycopy(seed, 0, out, 0, len[0]);
        return 0;
    }

    public static int doImportPRNG(byte[] data, int len) {
        prng.setSeed(Arrays.copyOf(data, len));
        return 0;
    }

    public static String doGetVersion() {
        return VERSION;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    public void initEntropy() {
        prng.setSeed(prng.generateSeed(32));
    }

    public void addEntropy(byte[] data, int len) {
        prng.setSeed(Arrays.copyOf(data, len));
    }

    public void ensureLoaded() {
    }

    public synchronized void destroy() {
        sessions.clear();
    }

    /** A new identity key pair: {@code key} is the private key, {@code message} the public key. */
    public CryptoStruct createKeyPair() {
        X25519PrivateKeyParameters priv = new X25519PrivateKeyParameters(prng);
        CryptoStruct struct = new CryptoStruct();
        struct.key = priv.getEncoded();
        struct.message = priv.generatePublicKey().getEncoded();
        return struct;
    }

    /** A random symmetric key for one file or stream. */
    public CryptoStruct createKey(CoreKeyOptionsEnum option) {
        CryptoStruct struct = new CryptoStruct();
        struct.key = new byte[64];
        prng.nextBytes(struct.key);
        return struct;
    }

    @Override
    public CryptoStruct getFingerprintTID(byte[] privateKey) {
        if (privateKey == null || privateKey.length != X25519PrivateKeyParameters.KEY_SIZE) {
            throw new CryptoCoreException("Invalid private key");
        }
        byte[] pub = new X25519PrivateKeyParameters(privateKey, 0).generatePublicKey().getEncoded();
        byte[] hash = sha256(pub);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i += 2) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X%02X", hash[i], hash[i + 1]));
        }
        CryptoStruct struct = new CryptoStruct();
        struct.message = sb.toString().getBytes();
        return struct;
    }

    /**
     * Password keys. Encryption draws a new salt; decryption takes the salt from the first bytes of
     * the key block written by {@link #finishEncryption}. The key is salt || AES key || MAC key.
     */
    public CryptoStruct createPasswordKeys(byte[] password, byte[] keyBlock, CoreKeyOptionsEnum option) {
        byte[] salt = new byte[SALT];
        if (option == CoreKeyOptionsEnum.SCORE_TYPE_PW_ENC) {
            prng.nextBytes(salt);
        } else {
            System.arraycopy(keyBlock, 0, salt, 0, SALT);
        }
        try {
            char[] chars = new String(password, "UTF-8").toCharArray();
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(chars, salt, PBKDF2_ROUNDS, 512)).getEncoded();
            CryptoStruct struct = new CryptoStruct();
            struct.key = concat(salt, derived);
            return struct;
        } catch (Exception e) {
            throw new CryptoCoreException("Password key derivation failed: " + e);
        }
    }

    public synchronized CryptoStruct createSession(byte[] localPrivate, byte[] remotePublic, byte[] sessionKey, boolean encrypt, CoreSessionOptionsEnum kind) {
        Session session = new Session();
        session.encrypt = encrypt;
        session.kind = kind;
        session.localPrivate = localPrivate;
        session.remotePublic = remotePublic;
        if (kind == CoreSessionOptionsEnum.SCORE_VOICE) {
            session.ephemeralPrivate = new X25519PrivateKeyParameters(prng).getEncoded();
        }
        if (sessionKey != null) {
            session.key = sessionKey;
        }
        CryptoStruct struct = new CryptoStruct();
        struct.sessionId = nextSession++;
        sessions.put(struct.sessionId, session);
        return struct;
    }

    public synchronized CoreReturnEnum setSessionKey(int sessionId, byte[] key, CoreKeyOptionsEnum option) {
        Session session = session(sessionId);
        byte[] raw = option == CoreKeyOptionsEnum.SCORE_TYPE_SYM1 ? key : Arrays.copyOfRange(key, SALT, key.length);
        if (raw == null || raw.length < 32) {
            throw new CryptoCoreException("Invalid session key");
        }
        if (option != CoreKeyOptionsEnum.SCORE_TYPE_SYM1) {
            session.salt = Arrays.copyOf(key, SALT);
        }
        session.key = raw;
        session.stream = cipher(raw, session.encrypt, 0);
        session.mac = mac(raw);
        return CoreReturnEnum.SCORE_SUCCESS;
    }

    /** Encrypts len[0] bytes of a file stream; the output has the same length. */
    public synchronized byte[] encryptChunk(int sessionId, byte[] data, int[] len, int flags) {
        Session session = keyed(sessionId);
        byte[] out = session.stream.update(data, 0, len[0]);
        session.mac.update(out);
        return out;
    }

    public synchronized byte[] decryptChunk(int sessionId, byte[] data, int[] len, int flags) {
        Session session = keyed(sessionId);
        session.mac.update(data, 0, len[0]);
        return session.stream.update(data, 0, len[0]);
    }

    /**
     * Ends an encryption: for password keys, out gets salt || tag (the key block the decryption
     * needs); for a symmetric key, out gets the tag.
     */
    public synchronized void finishEncryption(int sessionId, byte[] out, int[] len, CoreKeyOptionsEnum option) {
        Session session = keyed(sessionId);
        byte[] tag = session.mac.doFinal();
        if (option == CoreKeyOptionsEnum.SCORE_TYPE_SYM1) {
            System.arraycopy(tag, 0, out, 0, len[0]);
        } else {
            System.arraycopy(session.salt, 0, out, 0, SALT);
            System.arraycopy(tag, 0, out, SALT, TAG);
        }
    }

    /** Ends a decryption and checks the tag in keyBlock; a mismatch (wrong key, altered data) throws. */
    public synchronized void finishDecryption(int sessionId, byte[] keyBlock, int[] len, CoreKeyOptionsEnum option) {
        Session session = keyed(sessionId);
        byte[] tag = session.mac.doFinal();
        boolean ok = option == CoreKeyOptionsEnum.SCORE_TYPE_SYM1
                ? MessageDigest.isEqual(Arrays.copyOf(tag, len[0]), Arrays.copyOf(keyBlock, len[0]))
                : MessageDigest.isEqual(Arrays.copyOf(tag, TAG), Arrays.copyOfRange(keyBlock, SALT, SALT + TAG));
        if (!ok) {
            throw new CryptoCoreException("Authentication failed");
        }
    }

    public synchronized void closeSession(int sessionId) {
        sessions.remove(sessionId);
    }

    public synchronized void destroySession(int sessionId) {
        sessions.remove(sessionId);
    }

    /** Encrypts one packet; the nonce (packet counter with direction) makes its stream position. */
    public synchronized byte[] encrypt(int sessionId, byte[] data, int[] len, int nonce) {
        return cipher(keyed(sessionId).key, true, nonce).update(data, 0, len[0]);
    }

    public synchronized byte[] decrypt(int sessionId, byte[] data, int[] len, int nonce) {
        return cipher(keyed(sessionId).key, false, nonce).update(data, 0, len[0]);
    }

    /** This side's ephemeral public key, to be sent to the peer; none once the session key is made. */
    public synchronized CryptoStruct getKeyExchange(int sessionId) {
        Session session = session(sessionId);
        CryptoStruct struct = new CryptoStruct();
        struct.sessionId = sessionId;
        struct.keyExchangeData = session.ephemeralPrivate == null || session.stream != null ? null
                : new X25519PrivateKeyParameters(session.ephemeralPrivate, 0).generatePublicKey().getEncoded();
        return struct;
    }

    public synchronized void processKeyExchange(int sessionId, byte[] data) {
        if (data == null || data.length != X25519PublicKeyParameters.KEY_SIZE) {
            throw new CryptoCoreException("Invalid key exchange data");
        }
        session(sessionId).peerEphemeral = data.clone();
    }

    /**
     * Once the peer's key exchange is in: the session key from both ephemeral keys (and both
     * identity keys when given), status secured (or secured with a new key when it differs from
     * knownKey). Before that: key exchange pending.
     */
    public synchronized CryptoSessionStruct isSecured(int sessionId, byte[] knownKey) {
        Session session = session(sessionId);
        CryptoSessionStruct struct = new CryptoSessionStruct();
        struct.sessionId = sessionId;
        if (session.peerEphemeral == null) {
            struct.status = CoreReturnEnum.SCORE_KEY_EXCHANGE_PENDING;
            return struct;
        }
        if (session.key == null || session.stream == null) {
            byte[] secret = agree(session.ephemeralPrivate, session.peerEphemeral);
            if (session.localPrivate != null && session.remotePublic != null) {
                secret = concat(secret, agree(session.localPrivate, session.remotePublic));
            }
            byte[] derived = concat(sha256(concat(secret, new byte[]{1})), sha256(concat(secret, new byte[]{2})));
            setSessionKey(sessionId, derived, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
        }
        struct.sessionKey = Arrays.copyOf(session.key, 32);
        struct.mediaKey = Arrays.copyOfRange(session.key, 32, 64);
        struct.status = knownKey == null || Arrays.equals(knownKey, struct.sessionKey)
                ? CoreReturnEnum.SCORE_SECURED : CoreReturnEnum.SCORE_SECURED_NEW_KEY;
        return struct;
    }

    private Session session(int sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            throw new CryptoCoreException("No session " + sessionId);
        }
        return session;
    }

    private Session keyed(int sessionId) {
        Session session = session(sessionId);
        if (session.stream == null) {
            if (session.key == null) {
                throw new CryptoCoreException("Session " + sessionId + " has no key");
            }
            setSessionKey(sessionId, session.key, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);
        }
        return session;
    }

    private static Cipher cipher(byte[] key, boolean encrypt, int nonce) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            byte[] iv = ByteBuffer.allocate(16).putInt(nonce).array();
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptoCoreException("Cipher failed: " + e);
        }
    }

    private static Mac mac(byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] macKey = key.length >= 64 ? Arrays.copyOfRange(key, 32, 64) : sha256(key);
            mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
            return mac;
        } catch (GeneralSecurityException e) {
            throw new CryptoCoreException("MAC failed: " + e);
        }
    }

    private static byte[] agree(byte[] privateKey, byte[] publicKey) {
        X25519Agreement agreement = new X25519Agreement();
        agreement.init(new X25519PrivateKeyParameters(privateKey, 0));
        byte[] out = new byte[agreement.getAgreementSize()];
        agreement.calculateAgreement(new X25519PublicKeyParameters(publicKey, 0), out, 0);
        return out;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoCoreException("SHA-256 failed: " + e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
