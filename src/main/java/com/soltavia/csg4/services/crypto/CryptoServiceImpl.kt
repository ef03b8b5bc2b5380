/*
 * Wraps one lazily created crypto core to keep PRNG entropy across runs, encrypt attachments
 * through a worker, and write and read password-protected backup files. getCore builds the core on
 * first use through initCore, which, once registration is complete, seeds it with fresh random
 * bytes and the entropy that exportEntropy saved to private storage as Base64. getWorker wraps
 * that same core. A backup file holds one marker byte, then a keyLength-byte key block, then the
 * encrypted chunks. exportBackup reserves the key block and fills it after finishEncryption, and
 * decryptBackup reads that block back before it derives the password key.
 */
package com.soltavia.csg4.services.crypto

import android.text.TextUtils
import android.util.Base64

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.prireto.sc3.attachments.CryptoWorker
import com.prireto.sc3.crypto.CryptoCore
import com.prireto.sc3.crypto.enums.CoreKeyOptionsEnum
import com.prireto.sc3.crypto.enums.CoreReturnEnum
import com.prireto.sc3.crypto.enums.CoreSessionOptionsEnum
import com.prireto.sc3.crypto.exceptions.CryptoCoreException
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.crypto.struct.CryptoStruct
import com.prireto.sc3.logging.Logger

import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

open class CryptoServiceImpl : CsgCryptoService {

    /**
     * Stays null until getCore runs initCore, which is why exportEntropy checks it before
     * exporting.
     */
    private var core: CryptoCore? = null
    private var worker: CryptoWorker? = null

    /**
     * Size of the key block stored after the marker byte, and of the key buffers passed to the
     * core.
     */
    private val keyLength = 32
    /**
     * Each read takes up to 256 KiB of input.
     */
    private val chunkSize = 256 * 1024
    private val formatMarker: Byte = 2

    /**
     * Any failure path stores an empty string and overwrites earlier entropy: no core yet, or a
     * positive return code from the export. initCore treats that empty string as missing state.
     */
    open fun exportEntropy() {
        val core = this.core
        var entropy: ByteArray? = null
        if (core != null) {
            entropy = ByteArray(1024)
            val exportSize = intArrayOf(entropy.size)
            val irc = sCore.doExportPRNG(entropy, exportSize)
            if (irc > 0) {
                val error = "SCore entropy export failed. Error: " + CoreReturnEnum.toEnum(irc)
                entropy = null
            }

        }

        // NO_WRAP matches the flag initCore uses when it decodes this value.
        val entropyStr = entropy?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""
        PrivateStorage.setString(PrivateKey.ENTROPY, entropyStr)
    }

    /**
     * Synchronized so that callers racing on first use run initCore only once.
     */
    @Synchronized override fun getCore(): CryptoCore {
        if (this.core == null) {
            this.initCore()
        }
        return core!!
    }

    /**
     * The worker is created once and reused, and creating it starts the core through getCore if
     * needed.
     */
    fun getWorker(): CryptoWorker {
        if (this.worker == null) {
            this.worker = CryptoWorker(getCore())
        }

        return worker!!
    }

    private fun initCore() {
        val tmpCore = sCore()
        sCore.doInitEngine("")
        // The core is assigned before the import below, because that import only runs when core is
        // non-null.
        core = tmpCore

        if (GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE)) {
            val freshEntropy = CsgProvider.instance.randomGenerator().generateRandomBytes(256)
            tmpCore.addEntropy(freshEntropy, freshEntropy.size)
            val storedEntropy = PrivateStorage.getString(PrivateKey.ENTROPY)
            val importedEntropy: ByteArray

            // Missing state is replaced by 1024 random bytes, the same size as the buffer
            // exportEntropy fills.
            if (TextUtils.isEmpty(storedEntropy)) {
                importedEntropy = CsgProvider.instance.randomGenerator().generateRandomBytes(1024)
            } else {
                importedEntropy = Base64.decode(storedEntropy, Base64.NO_WRAP)
            }

            if (core != null) {
                val irc = sCore.doImportPRNG(importedEntropy, importedEntropy.size)
                if (irc > 0) {
                    val error = "SCore entropy import failed. Error: " + CoreReturnEnum.toEnum(irc)
                }
            }
        } else {
            // Before registration the core seeds itself, and no stored entropy is read.
            tmpCore.initEntropy()
        }

    }

    /**
     * Encrypted data goes to output as the worker produces it, and output is not closed. The
     * result is null if onKeyCreated never fires or a CryptoCoreException is logged.
     */
    open fun encrypt(input: InputStream, output: OutputStream): ByteArray? {
        var signKey: ByteArray? = null
        try {
            getWorker().encryptAttachment(input, object : CryptoWorker.AttachmentListener {
                override fun onDataEncrypted(data: ByteArray) {
                    output.write(data)
                }

                override fun onKeyCreated(key: ByteArray) {
                    signKey = key
                }
            })
        } catch (e: CryptoCoreException) {
            Logger.error(CryptoServiceImpl::class.java.simpleName, e.message, e)
        }

        return signKey
    }

    open fun getFingerprint(key: ByteArray): String {
        val signKeyStruct = getCore().getFingerprintTID(key)
        // The fingerprint bytes are decoded with the platform default charset.
        return String(signKeyStruct.message)
    }

    /**
     * A 600 KiB input gives reads of 256, 256 and 88 KiB, so three encryptChunk calls follow the
     * 33-byte header. The stream must be a FileOutputStream because its channel is repositioned to
     * rewrite the header.
     */
    open fun exportBackup(input: InputStream, output: FileOutputStream, password: String) {
        var sessionId: Int? = null
        try {
            // In encryption mode a zeroed buffer takes the place that decryptBackup fills with the
            // key block from the file.
            val passKeyStruct = (getCore() as sCore).createPasswordKeys(password.toByteArray(), ByteArray(keyLength), CoreKeyOptionsEnum.SCORE_TYPE_PW_ENC)
            val sessionStruct: CryptoStruct = (getCore() as sCore).createSession(null, null, null, true, CoreSessionOptionsEnum.SCORE_FILE_DATA)
            sessionId = sessionStruct.sessionId
            (getCore() as sCore).setSessionKey(sessionStruct.sessionId, passKeyStruct.key, CoreKeyOptionsEnum.SCORE_TYPE_PW_ENC)

            // Header: format marker, then room for the key block that is written once encryption is done
            val channel = output.channel
            channel.write(ByteBuffer.wrap(byteArrayOf(formatMarker)))
            channel.write(ByteBuffer.wrap(ByteArray(keyLength)))

            var length: Int
            val chunk = ByteArray(chunkSize)
            length = input.read(chunk)
            while (length != -1) {
                // Passing length limits a short final read to its own bytes, not stale data left
                // from the previous chunk.
                val passKeyData = (getCore() as sCore).encryptChunk(sessionStruct.sessionId, chunk, intArrayOf(length), 0)

                channel.write(ByteBuffer.wrap(passKeyData))
                length = input.read(chunk)
            }

            val passKey = ByteArray(keyLength)
            (getCore() as sCore).finishEncryption(sessionStruct.sessionId, passKey, intArrayOf(passKey.size), CoreKeyOptionsEnum.SCORE_TYPE_PW_ENC)

            (getCore() as sCore).closeSession(sessionStruct.sessionId)
            // Position 1 skips the marker so the key from finishEncryption overwrites the reserved
            // zeros.
            channel.position(1)
            channel.write(ByteBuffer.wrap(passKey))
        } finally {
            // sessionId is still null if createSession was never reached, so no close is attempted
            // then.
            sessionId?.let { (getCore() as sCore).closeSession(it) }
        }
    }

    /**
     * The whole plaintext is kept in memory. An empty stream reads -1, which is not the marker, so
     * it throws.
     */
    open fun decryptBackup(input: InputStream, password: String): ByteArray {
        var sessionId: Int? = null
        try {
            val passKey = ByteArray(keyLength)
            val chunk = ByteArray(chunkSize)

            if (input.read().toByte() != formatMarker) {
                throw Exception("The file is not a valid backup file")
            }

            // This reads the key block that exportBackup wrote at position 1.
            input.read(passKey)
            val passKeyStruct = (getCore() as sCore).createPasswordKeys(password.toByteArray(), passKey, CoreKeyOptionsEnum.SCORE_TYPE_PW_DEC)
            val sessionStruct: CryptoStruct = (getCore() as sCore).createSession(null, null, null, false, CoreSessionOptionsEnum.SCORE_FILE_DATA)
            sessionId = sessionStruct.sessionId

            val decrypted = mutableListOf<Byte>()

            // When the key is not accepted, no chunks are decrypted and the result stays empty.
            if ((getCore() as sCore).setSessionKey(sessionId, passKeyStruct.key, CoreKeyOptionsEnum.SCORE_TYPE_PW_DEC) == CoreReturnEnum.SCORE_SUCCESS) {
                var chunkLength = input.read(chunk)
                // A read of 0 or -1 ends the loop.
                while (chunkLength > 0) {
                    val decryptedChunk = (getCore() as sCore).decryptChunk(sessionId, chunk, intArrayOf(chunkLength), 0)
                    for (b in decryptedChunk) {
                        decrypted.add(b)
                    }
                    chunkLength = input.read(chunk)
                }
            }

            (getCore() as sCore).finishDecryption(sessionId, passKey, intArrayOf(passKey.size), CoreKeyOptionsEnum.SCORE_TYPE_PW_DEC)

            return decrypted.toByteArray()
        } finally {
            sessionId?.let { (getCore() as sCore).closeSession(it) }
        }
    }

}
