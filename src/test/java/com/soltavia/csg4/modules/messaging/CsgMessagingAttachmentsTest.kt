/*
 * This test runs a full attachment round trip through the shared chat fixture. Ann's device picks
 * a PNG and a PDF. The test reads the uploaded, encrypted copies from the fixture's server vault,
 * checks them from the recipient side, and sends both back. Ann's device then downloads them under
 * her auto-download settings and opens each one from its row. The fixture supplies sign-in, the
 * server with its vault files and message queues, and the worker that encrypts and decrypts for
 * the other party, and it is stopped after each test. The test ends by cancelling a large upload
 * on the vault client taken from Koin.
 */
package com.soltavia.csg4.modules.messaging

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.prireto.sc3.activities.AttachmentViewActivity
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.utils.ArchiverUtils
import com.soltavia.csg4.api.vault.CsgVaultClient
import com.soltavia.csg4.modules.settings.preferences.automatic_download.CsgAutoDownloadOption
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** An image and a file sent through the vault, received, downloaded per the setting, opened from their rows (E3, E8, E9), and an upload cancelled. */
@RunWith(RobolectricTestRunner::class)
class CsgMessagingAttachmentsTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own fixture.
     */
    private val bobsChat = CsgChatWithBob()

    @After
    fun stop() = bobsChat.stop()

    @Test
    fun imageAndFileGoEncryptedThroughTheVaultComeBackDownloadedAndOpenFromTheirRows() = with(bobsChat) {
        val chat = signInAndOpenChat()
        // The device: its download manager, and free storage.
        shadowOf(chat.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.providers.downloads" })
        // This registers the external storage root with 1000 total, 1000 free and 1000 available
        // blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        PrivateStorage.setString(PrivateKey.AUTO_DOWNLOAD_IMAGE, CsgAutoDownloadOption.ALWAYS.optionName)
        PrivateStorage.setString(PrivateKey.AUTO_DOWNLOAD_FILE, CsgAutoDownloadOption.WIFI.optionName)
        // The photo is a valid 16 by 16 PNG written by ImageIO; the PDF holds only a short header
        // and text.
        val sent = mapOf("photo.png" to ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray(), "notes.pdf" to "%PDF-1.4 notes".toByteArray())
        // Each file is written into the cache directory and picked by its file URI, in the map's
        // insertion order, so picked[0] is the photo and picked[1] is the PDF.
        val picked = sent.map { (name, bytes) -> Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }) }
        chat.findViewById<View>(R.id.csg_messaging_attach).performClick()
        chat.findViewById<View>(R.id.files).performClick()
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) } })
        // The returned key is passed as annKey to every worker call below.
        val annKey = bobAnswersKeyUp()

        // Bob's device: each file lies encrypted in the vault and comes back with its key; he sends both back.
        waitFor { toBob().count { it["type"].asInt == 4 } == 2 }
        toBob().filter { it["type"].asInt == 4 }.forEach { message ->
            val descriptor = worker.decryptMessage(Base64.getDecoder().decode(message["content"].asString), bob.key, annKey)
            // The message content is Base64; once decrypted with bob.key and annKey it is a JSON
            // descriptor that carries the file's uri, keyMaterial, filename and mimeType.
            val file = JsonParser.parseString(String(descriptor)).asJsonObject
            // Vault entries are keyed by the URI's path only, so the server's host and port do not
            // affect the lookup.
            val stored = server.vaultFiles[java.net.URI(file["uri"].asString).path]!!
            // Decrypting the stored bytes with the descriptor's key material must give back
            // exactly the bytes that were picked.
            val plain = worker.decrypt(ByteArrayInputStream(stored), Base64.getDecoder().decode(file["keyMaterial"].asString))
            assertArrayEquals(sent[file["filename"].asString], plain)
            // ISO-8859-1 maps each byte to one char, so this checks that the plain bytes never
            // appear as a run inside the stored bytes.
            assertFalse(String(stored, Charsets.ISO_8859_1).contains(String(plain, Charsets.ISO_8859_1)))
            // The same descriptor is re-encrypted and delivered back as an incoming message, so
            // Ann's device receives the same vault file.
            fromBob(4, file["mimeType"].asString, worker.encryptMessage(descriptor, bob.key, annKey))
        }

        // Ann's device downloads both (her settings: images always, files on Wi-Fi); she opens them from their rows.
        shadowOf(chat.packageManager).apply {
            // This registers an app whose activity accepts ACTION_VIEW for any MIME type, so that
            // a view intent for the PDF has somewhere to resolve.
            val viewer = ComponentName("com.example.viewer", "com.example.viewer.View")
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "*/*"))
        }
        clickRow(chat, "photo.png")
        assertEquals(AttachmentViewActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        clickRow(chat, "notes.pdf")
        // The started intent carries the real view intent in EXTRA_INTENT, and that intent's
        // component must point at the registered viewer.
        val view = shadowOf(chat).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.example.viewer", view.component!!.packageName)
        // Reading the view intent's URI through the content resolver must return the original PDF
        // bytes.
        assertArrayEquals(sent["notes.pdf"], chat.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })

        // An upload cancelled while under way ends, as failed, instead of waiting for ever.
        val vault = ArchiverUtils.getGlobalKoin().get<CsgVaultClient>()
        // With Dispatchers.Unconfined, the upload begins on this thread until its first
        // suspension, so it is already under way when cancelRequests runs with the same id 99. The
        // 4,000,000-byte body is large enough to still be in progress.
        val upload = GlobalScope.async(Dispatchers.Unconfined) { vault.upload(99L, server.vaultUrl() + "file/v3/x", ByteArray(4_000_000)) }
        vault.cancelRequests(99L)
        // withTimeout limits the wait to ten seconds; a false result from await is the expected
        // failed outcome.
        assertFalse(runBlocking { withTimeout(10_000) { upload.await() } })
    }

    /** Taps the row of the received attachment once it shows downloaded. */
    private fun clickRow(chat: Activity, filename: String) = with(bobsChat) {
        val list = chat.findViewById<RecyclerView>(R.id.csg_messaging_list)
        // position() is recomputed on every call because the list can be reloaded and shift its
        // items. It matches only an incoming attachment with this filename whose status is
        // DOWNLOADED, so the row is tapped only after the download finishes.
        fun position() = (list.adapter as CsgMessagingActivity.Adapter).items.indexOfFirst {
            it is CsgAttachmentMessage && it.incoming && it.attachment.filename == filename && it.attachmentStatus() == DbAttachmentStatus.DOWNLOADED
        }
        waitFor { position() >= 0 }
        // A RecyclerView only has view holders for rows it has laid out, so the test scrolls first
        // and then waits for the holder to be bound.
        list.scrollToPosition(position())
        waitFor { list.findViewHolderForAdapterPosition(position()) != null }
        list.findViewHolderForAdapterPosition(position())!!.itemView.performClick()
    }

}
