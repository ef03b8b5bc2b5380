/*
 * Encrypts attachment content into randomly named ".enc" files, decrypts them back into bytes or
 * into cached plain files, and downloads incoming attachments from the vault. A download runs in
 * this object's IO coroutine scope. It first marks the row DOWNLOADING, then fetches into a ".enc"
 * file named after the attachment guid and builds a thumbnail from the decrypted content. It saves
 * the final status through the conversation item repository and emits an item event. Automatic
 * downloads pass through a per-type setting, a connection check and a download availability check
 * before any download starts.
 */
package com.soltavia.csg4.services.attachment

import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.api.vault.CsgVaultClient
import com.soltavia.csg4.api.vault.CsgVaultDownloadResult
import com.soltavia.csg4.modules.settings.preferences.automatic_download.CsgAutoDownloadOption
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.CsgMessagingServiceImpl
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.media_gallery.CsgMediaGalleryLoader
import com.soltavia.csg4.services.network.CsgDownloadAvailabilityStatus
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgMediaUtils
import com.soltavia.csg4.utils.CsgSystemUtils
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.repository.ConversationItemRepository
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class AttachmentServiceImpl : CsgAttachmentService,
    CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()
    private val mediaOperations: CsgMediaOperations by inject()
    private val storageAgent: StorageAgent by inject()
    private val sendController: CsgSendController by inject()
    private val vaultClient: CsgVaultClient by inject()
    private val fileOperations: CsgFileOperations by inject()

    /**
     * IO dispatcher plus one shared Job, so every download launched here runs off the main thread,
     * and cancelling that Job cancels every running download together.
     */
    override val coroutineContext = dispatchers.io + Job()

    /**
     * Reading storageAgent here resolves its injection when the object is built, so the repository
     * is fixed for the object's lifetime.
     */
    private val conversationItems: ConversationItemRepository = storageAgent.conversationItemRepository

    override fun encryptFile(originalPath: String): CsgAttachmentDataResult? {
        val inFile = File(originalPath)
        if (!inFile.exists()) {
            Logger.log(javaClass.simpleName, "Unable to save file: $originalPath does not exist")
            return null
        }

        // The random UUID gives each call a separate file, and the ".enc" suffix is what
        // decryptFile checks before decrypting.
        val filename = "${UUID.randomUUID()}.enc"
        val encryptedFile = File(CsgPaths.Files.encryptedFilesDir(), filename)
        encryptedFile.createNewFile()
        // The result pairs the encrypted path with the key material from encrypt; it is null when
        // encrypt returns null or anything throws.
        return try {
            val input = FileInputStream(inFile)
            val out = FileOutputStream(encryptedFile)

            (CsgProvider.instance.cryptoService() as CryptoServiceImpl).encrypt(input, out)?.let { keyMaterial ->
                CsgAttachmentDataResult(
                    path = encryptedFile.absolutePath,
                    keyMaterial = keyMaterial)
            }
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Cannot encrypt", e)
            null
        }
    }

    /**
     * Works like encryptFile but reads from any stream, so there is no existence check; a failure
     * inside the try block gives null.
     */
    override fun encryptStream(content: InputStream): CsgAttachmentDataResult? {
        val filename = "${UUID.randomUUID()}.enc"
        val encryptedFile = File(CsgPaths.Files.encryptedFilesDir(), filename)
        encryptedFile.createNewFile()

        return try {
            val out = FileOutputStream(encryptedFile)

            (CsgProvider.instance.cryptoService() as CryptoServiceImpl).encrypt(content, out)?.let { keyMaterial ->
                CsgAttachmentDataResult(
                    path = encryptedFile.absolutePath,
                    keyMaterial = keyMaterial)
            }
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Cannot encrypt", e)
            null
        }
    }

    /**
     * Loads the whole decrypted content into memory; it gives null for a missing file or a failed
     * decryption.
     */
    override fun decryptFile(path: String, keyMaterial: ByteArray): ByteArray? {
        val inFile = File(path)
        if (!inFile.exists()) {
            Logger.error(AttachmentServiceImpl::class.java.simpleName, "Unable to load file: $path does not exist")
            return null
        }

        // Only ".enc" files are decrypted; any other path, for example "photo.jpg", is returned as
        // its raw bytes and keyMaterial is ignored.
        if (!path.endsWith(".enc")) {
            return inFile.readBytes()
        }

        return try {
            (CsgProvider.instance.cryptoService() as CryptoServiceImpl).getWorker().decrypt(FileInputStream(inFile), keyMaterial)
        } catch (e: Exception) {
            Logger.error(AttachmentServiceImpl::class.java.simpleName, "Cannot decrypt $path", e)
            null
        }
    }

    /**
     * Converts a database attachment into a [CsgAttachment].
     */
    override fun toAttachment(attachment: DbAttachment) = CsgAttachment().apply {
        id = attachment.id
        guid = attachment.guid
        incoming = attachment.incoming
        path = attachment.path
        mimeType = attachment.mimeType
        filename = attachment.filename
        keyMaterial = attachment.keyMaterial
        thumbnail = attachment.thumbnail
        uri = attachment.uri
        // A null file size becomes 0 and a null image quality becomes 1.0, so callers never see
        // null for these two fields.
        fileSize = attachment.fileSize ?: 0L
        authToken = attachment.authToken
        imageQuality = attachment.imageQuality ?: 1.0f
        voiceNoteDuration = attachment.voiceNoteDuration
        status = attachment.attachmentStatus
        attachmentType = attachment.messageType
    }

    /**
     * Only VIDEO and IMAGE get a thumbnail, and both require non-null keyMaterial. A video is
     * decrypted to a file because the thumbnail utility takes a path, while an image is decoded
     * from bytes in memory.
     */
    private fun createThumbnail(attachment: DbAttachment) {
        val attachmentThumbnail = when (attachment.messageType) {
            MessageType.VIDEO -> {
                getDecryptedFile(attachment.path, attachment.keyMaterial!!)?.let { decryptedVideo ->
                    ThumbnailUtils.createVideoThumbnail(decryptedVideo.path, MediaStore.Video.Thumbnails.MINI_KIND)
                }
            }
            MessageType.IMAGE -> {
                decryptFile(attachment.path, attachment.keyMaterial!!)?.let { decryptedImage ->
                    BitmapFactory.decodeByteArray(decryptedImage, 0, decryptedImage.size)
                }
            }
            else -> null
        }
        // The thumbnail is set only on the object in memory, and is left unchanged when no bitmap
        // was produced; the caller must save the attachment to keep it.
        attachmentThumbnail?.let {
            // Encode the thumbnail bitmap and store it on the attachment
            attachment.thumbnail = Utils.decodeBase64(CsgMediaUtils.encodeBitmap(attachmentThumbnail, false))
        }
    }

    override fun getAttachment(id: Long): CsgAttachment = toAttachment(conversationItems.findAttachment(id))

    override fun getDecryptedFile(path: String, keyMaterial: ByteArray): File? {
        val encryptedFile = File(path)
        // The plain copy takes the encrypted name without its last extension plus ".csgfile", so
        // "abc.enc" becomes "abc.csgfile".
        val decryptedFile = File(CsgPaths.Files.decryptedFilesDir(), "${encryptedFile.name.substringBeforeLast(".")}.csgfile")
        // An existing plain copy is returned as it is, so each encrypted file is decrypted to disk
        // at most once while the copy stays.
        if (decryptedFile.exists()) return decryptedFile

        val decryptedData = decryptFile(path, keyMaterial)
        return if (decryptedData != null) {
            decryptedFile.writeBytes(decryptedData)
            // The copy is scheduled for removal when the JVM exits normally.
            decryptedFile.deleteOnExit()
            decryptedFile
        } else {
            Logger.error(AttachmentServiceImpl::class.java.simpleName, "Unable to load file: unable to decrypt $path")
            null
        }
    }

    /**
     * The file on disk is removed only for incoming attachments or voice notes, and other
     * attachments keep their file. Pending work is cancelled before the row is deleted, because
     * the row supplies the request id and the status.
     */
    override fun deleteAttachment(attachment: CsgAttachment) {
        if (attachment.incoming || isVoiceNote(attachment.filename)) {
            fileOperations.deleteFile(attachment.path)
        }
        val dbAttachment = storageAgent.attachmentDao.load(attachment.id)
        dbAttachment.requestId?.let { requestId ->
            sendController.cancelJob(requestId)
        }
        // Vault requests are cancelled only while the stored status is DOWNLOADING, which
        // startAttachmentDownload sets before it fetches.
        if (DbAttachmentStatus.getStatus(dbAttachment.status) == DbAttachmentStatus.DOWNLOADING) {
            vaultClient.cancelRequests(dbAttachment.id)
        }
        storageAgent.attachmentDao.deleteByKey(attachment.id)
    }

    /**
     * A null conversationId is passed through as is to the gallery loader.
     */
    override fun listGalleryAttachments(conversationId: Long?): List<CsgAttachment> {
        return CsgMediaGalleryLoader(storageAgent.daoSession, conversationId).load()
    }

    private fun startAttachmentDownload(attachment: DbAttachment, callback: (() -> Unit)?) {
        launch {
            // The DOWNLOADING status is saved before the network call, so deleteAttachment can see
            // it and cancel the request.
            attachment.setAttachmentStatus(DbAttachmentStatus.DOWNLOADING)
            conversationItems.update(attachment)
            // The name comes from the guid, so downloading the same attachment again writes to the
            // same file.
            val downloadFile = File(CsgPaths.Files.encryptedFilesDir(), "${attachment.guid}.enc")
            when (val result = vaultClient.download(attachment.id, attachment.uri, attachment.authToken, downloadFile)) {
                CsgVaultDownloadResult.OK -> {
                    attachment.path = downloadFile.path
                    // The thumbnail is built before the status update, so the same update saves
                    // both the thumbnail and DOWNLOADED; the callback runs only on success.
                    createThumbnail(attachment)
                    attachment.setAttachmentStatus(DbAttachmentStatus.DOWNLOADED)
                    conversationItems.update(attachment)
                    callback?.invoke()
                }
                else -> {
                    // EXPIRED is kept as EXPIRED, while any other failure goes back to SERVER,
                    // which makes the attachment eligible for autoDownloadIfAllowed again.
                    attachment.setAttachmentStatus(
                        if (result == CsgVaultDownloadResult.EXPIRED) DbAttachmentStatus.EXPIRED
                        else DbAttachmentStatus.SERVER)
                    conversationItems.update(attachment)
                }
            }
            // The chat's rows show the new state (a downloaded attachment opens from its row).
            (CsgProvider.instance.messagingService() as CsgMessagingServiceImpl).emitItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, attachment)
        }
    }

    /**
     * Maps each message type to the setting that controls its automatic download; a type missing
     * from the map makes the lookup in autoDownloadIfAllowed throw.
     */
    private val autoDownloadKeys = mapOf(
        MessageType.VOICE_NOTE to PrivateKey.AUTO_DOWNLOAD_VN,
        MessageType.IMAGE to PrivateKey.AUTO_DOWNLOAD_IMAGE,
        MessageType.VIDEO to PrivateKey.AUTO_DOWNLOAD_VIDEO,
        MessageType.AUDIO to PrivateKey.AUTO_DOWNLOAD_AUDIO,
        MessageType.GENERIC_FILE to PrivateKey.AUTO_DOWNLOAD_FILE
    )

    /**
     * Acts only on attachments in SERVER status. ALWAYS needs any connection and WIFI needs a
     * Wi-Fi connection, while every other option gives false. After that, the download must be
     * reported AVAILABLE.
     */
    override fun autoDownloadIfAllowed(attachment: DbAttachment) {
        val autoDownload = when (attachment.attachmentStatus) {
            DbAttachmentStatus.SERVER -> {
                // Both the key and its stored value must exist, because each non-null assertion
                // throws on null.
                PrivateStorage.getString(autoDownloadKeys[attachment.messageType]!!)!!.let { option ->
                    when (CsgAutoDownloadOption.getByOptionName(option)) {
                        CsgAutoDownloadOption.ALWAYS -> CsgProvider.instance.connectionController().isConnected()
                        CsgAutoDownloadOption.WIFI -> CsgSystemUtils.isWifiConnected()
                        else -> false
                    }
                }
            }
            else -> false
        }
        if (autoDownload) {
            if (mediaOperations.getDownloadAvailability(toAttachment(attachment)) == CsgDownloadAvailabilityStatus.AVAILABLE) {
                startAttachmentDownload(attachment, null)
            } else {
                Logger.log(javaClass.simpleName, "Cannot download")
            }
        }
    }

    /**
     * Compares case-insensitively after trimming, so " Rec_VN.M4A " counts as a voice note and a
     * null filename does not.
     */
    override fun isVoiceNote(filename: String?) =
        filename?.trim()?.toLowerCase(Locale.US)?.endsWith(suffix = "_vn.m4a") ?: false
}
