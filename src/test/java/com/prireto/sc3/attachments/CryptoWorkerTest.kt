/*
 * Checks CryptoWorker's two uses with a fresh sCore. The first is streaming attachment encryption,
 * where a listener receives the data and the key. The second is message encryption between key
 * pairs. Each test round-trips the data, then alters one byte and expects decryption to be
 * refused.
 */
package com.prireto.sc3.attachments

import com.prireto.sc3.crypto.exceptions.CryptoCoreException
import com.prireto.sc3.crypto.sCore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class CryptoWorkerTest {

    @Test
    fun attachmentComesBackWithItsKeyAndAnAlteredOneIsRefused() {
        val worker = CryptoWorker(sCore())
        val attachment = ByteArray(600 * 1024) { (it % 251).toByte() }
        val encrypted = ByteArrayOutputStream()
        var key: ByteArray? = null

        worker.encryptAttachment(ByteArrayInputStream(attachment), object : CryptoWorker.AttachmentListener {
            override fun onDataEncrypted(data: ByteArray) = encrypted.write(data)
            override fun onKeyCreated(key2: ByteArray) { key = key2 }
        })

        val data = encrypted.toByteArray()
        // copyOf cuts or zero-pads the output to the plaintext length, so this holds however many
        // bytes encryption adds.
        assertFalse(data.copyOf(attachment.size).contentEquals(attachment))
        assertArrayEquals(attachment, worker.decrypt(ByteArrayInputStream(data), key!!))

        // One changed byte in the middle must make decrypt throw CryptoCoreException rather than
        // return altered data.
        data[1000] = (data[1000] + 1).toByte()
        val refused = runCatching { worker.decrypt(ByteArrayInputStream(data), key!!) }.exceptionOrNull()
        assertEquals(CryptoCoreException::class.java, refused?.javaClass)
    }

    @Test
    fun messageIsReadByItsRecipientOnlyAndRefusedWhenAltered() {
        val core = sCore()
        val worker = CryptoWorker(core)
        val alice = core.createKeyPair()
        val bob = core.createKeyPair()
        val eve = core.createKeyPair()
        val text = "meet at noon".toByteArray()

        // The sender's key and the recipient's message value go in here. decryptMessage takes the
        // mirror pair: the recipient's key and the sender's message value.
        val sent = worker.encryptMessage(text, alice.key, bob.message)

        assertFalse(sent.toString(Charsets.ISO_8859_1).contains("noon"))
        assertArrayEquals(text, worker.decryptMessage(sent, bob.key, alice.message))
        // A wrong recipient gets null back, not an exception, and so does an altered message.
        assertNull(worker.decryptMessage(sent, eve.key, alice.message))
        sent[20] = (sent[20] + 1).toByte()
        assertNull(worker.decryptMessage(sent, bob.key, alice.message))
    }
}
