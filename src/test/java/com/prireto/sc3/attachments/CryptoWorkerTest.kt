package com.prireto.sc3.attachments

import com.prireto.sc3.crypto.exceptions.CryptoCoreException
import com.prireto.sc3.crypto.sCore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        assertFalse(data.copyOf(attachment.size).contentEquals(attachment))
        assertArrayEquals(attachment, worker.decrypt(ByteArrayInputStream(data), key!!))

        data[1000] = (data[1000] + 1).toByte()
        val refused = runCatching { worker.decrypt(ByteArrayInputStream(data), key!!) }.exceptionOrNull()
        assertEquals(CryptoCoreException::class.java, refused?.javaClass)
    }
}
