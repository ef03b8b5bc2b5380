package com.soltavia.csg4

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.soltavia.csg4.utils.CsgFileUtils
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.intents.CsgActivityNotFoundException
import com.soltavia.csg4.modules.base.intents.CsgOpenGenericFileIntentBuilder
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.attachment.CsgGenericFileType
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import com.soltavia.csg4.services.network.CsgDownloadAvailabilityStatus
import com.soltavia.csg4.utils.CsgNavigationUtils
import com.prireto.sc3.MainApplication
import com.prireto.sc3.activities.AttachmentViewActivity
import com.prireto.sc3.activities.VideoPlayerActivity
import com.prireto.sc3.constants.FileConstant
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import kotlin.math.ceil

/**
 * Common methods used to send, handle, and display media.
 */
class CsgMediaOperations : KoinComponent {

    /**
     * These are resolved lazily through Koin on first access, not when the instance is
     * constructed.
     */
    val messagingService: CsgMessagingService by inject()
    val contactService: CsgContactService by inject()
    val conversationService: CsgConversationService by inject()
    val sendRequestFactory: CsgSendRequestFactory by inject()
    private val storageAgent: StorageAgent by inject()

    /**
     * Forward a media to a list of contacts
     *
     * @param attachments attachments to forward
     * @param contacts    destination contacts
     */
    suspend fun forwardMedia(attachments: List<CsgAttachment>, contacts: List<CharSequence>, context: Context) {
        for (contactString in contacts) {

            for (attachment in attachments) {
                val dbAttachment = storageAgent.attachmentDao.load(attachment.id)
                // An unknown uid throws at the !! operator. This stops the remaining sends, while
                // requests already handed to the messaging service stay sent.
                val contact = contactService.findByUid(contactString.toString())!!
                val conversation = conversationService.getConversation(contact.id)
                val request = sendRequestFactory.createForwardRequest(dbAttachment, conversation.id)

                messagingService.send(request)
            }
        }
        // The app opens the conversation only when there was exactly one recipient. The contact is
        // looked up again, and if it is null the method returns without navigating.
        if (contacts.size == 1) {
            val contact = contactService.findByUid(contacts[0].toString()) ?: return
            context.startActivity(CsgNavigationUtils.createMessagingIntent(contact.id, context))
        }
    }

    /**
     * Send attachment to a list of contacts
     *
     * @param contacts    the contacts that will receive the attachment
     * @param attachment: the complete path of the attachment
     */
    suspend fun sendMedia(attachment: String, contentUri: Uri, contacts: List<CharSequence>, context: Context) {
        for (contact in contacts) {
            // An unknown uid throws here, and earlier contacts in the list have already been sent
            // the attachment.
            val dbContact = contactService.findByUid(contact.toString())!!
            val conversation = conversationService.getConversation(dbContact.id)
            val request = sendRequestFactory.createAttachmentRequest(attachment, contentUri, conversation.id)

            messagingService.send(request)
        }
        if (contacts.size == 1) {
            val contact = contactService.findByUid(contacts[0].toString()) ?: return
            context.startActivity(CsgNavigationUtils.createMessagingIntent(contact.id, context))
        }
    }

    /**
     * Send attachment to a list of contacts
     *
     * @param contacts    the contacts that will receive the attachment
     * @param attachment: the complete path of the attachment
     * @param message message
     */
    suspend fun sendMediaWithMessage(
        attachment: String,
        contentUri: Uri,
        message: String,
        contacts: List<CharSequence>,
        context: Context
    ) {
        for (contact in contacts) {
            val dbContact = contactService.findByUid(contact.toString())!!
            val conversation = conversationService.getConversation(dbContact.id)

            // text
            val messageRequest = sendRequestFactory.createTextRequest(message, conversation.id)
            messagingService.send(messageRequest)

            // media
            val attachmentRequest = sendRequestFactory.createAttachmentRequest(attachment, contentUri, conversation.id)
            messagingService.send(attachmentRequest)
        }

        // The app navigates only for a single recipient. An empty list sends nothing and does not
        // navigate.
        if (contacts.size == 1) {
            val contact = contactService.findByUid(contacts[0].toString()) ?: return
            context.startActivity(CsgNavigationUtils.createMessagingIntent(contact.id, context))
        }
    }

    /**
     * Get attachments of specific types.
     *
     * @param conversationId id of the conversation which attachments are needed
     * @param typeList attachment types
     *
     * @return Get attachments of selected types from a specific conversation
     */
    fun getAttachmentsByType(conversationId: Long, typeList: List<MessageType>): List<CsgAttachment> {
        val attachments = CsgProvider.instance.attachmentService().listGalleryAttachments(conversationId)
        // An empty typeList returns an empty list. The order of listGalleryAttachments is kept.
        return attachments.filter { attachment -> typeList.contains(attachment.attachmentType) }
    }

    /**
     * Delete attachments from a conversation
     *
     * @param list the attachment entities to delete
     */
    fun deleteAttachments(list: List<CsgAttachment>) {
        val attachmentService = CsgProvider.instance.attachmentService()
        for (attachment in list) {
            // Attachments are deleted one at a time, so a failure partway leaves the earlier ones
            // deleted.
            attachmentService.deleteAttachment(attachment)
        }
    }

    /**
     * Open an attachment based on its type
     * @param attachment attachment
     * @param context adequate context
     */
    fun openAttachment(attachment: CsgAttachment, context: Context) {
        when (attachment.attachmentType) {
            MessageType.GENERIC_FILE -> {
                val decryptedData = CsgProvider.instance.attachmentService().decryptFile(
                    attachment.path!!,
                    attachment.keyMaterial!!
                )

                // find a destination file
                var destinationFile = File(CsgPaths.getAttachmentDirectory(), File(attachment.filename).name)
                val attachmentDirectory = File(CsgPaths.getAttachmentDirectory(), ".").canonicalFile
                // Only the last path segment of the stored filename is kept, and the canonical
                // parent must equal the canonical attachment directory. A name such as ".." or a
                // symlinked entry resolves elsewhere and is refused rather than written.
                if (destinationFile.canonicalFile.parentFile != attachmentDirectory) {
                    Toast.makeText(context, R.string.cannot_open_file, Toast.LENGTH_LONG).show()
                    return
                }
                while (destinationFile.exists()) {
                    val fileName = destinationFile.absolutePath
                    var name = File(fileName).name

                    val pos = name.lastIndexOf('.')
                    if (pos != -1) {
                        name = name.substring(0, pos)
                    }

                    var number = 1
                    val matcher = FileConstant.COPY_NUMBER_PATTERN.matcher(name)
                    if (matcher.matches()) {
                        name = matcher.group(1)
                        number = Integer.parseInt(matcher.group(2)) + 1
                    }
                    val filenameOnly = File(destinationFile.name).name
                    val ext = filenameOnly.lastIndexOf('.')
                    val extension = if (ext == -1) "" else filenameOnly.substring(ext + 1)
                    // If the pattern does not match, numbering starts at 1, so "report.pdf"
                    // becomes "report(1).pdf". If it matches, group 2 is incremented. The loop
                    // repeats until it finds a name that does not exist yet.
                    name = String.format("%s(%d).%s", name, number, extension)

                    destinationFile = File(destinationFile.parent + File.separator + name)
                }

                // attempt to write the file
                if (decryptedData != null && !CsgFileUtils.writeFile(destinationFile, decryptedData)) {
                    Toast.makeText(context, R.string.cannot_open_file, Toast.LENGTH_LONG).show()
                    return
                }

                val fileUri = CsgProvider.instance.fileOperations().getUriForFile(destinationFile)

                try {
                    // This shows a chooser; if no app can handle the MIME type, a toast is shown
                    // instead of the exception propagating.
                    val intent = CsgOpenGenericFileIntentBuilder(context, fileUri, attachment.mimeType)
                        .createChooserIntent()
                    context.startActivity(intent)
                } catch (e: CsgActivityNotFoundException) {
                    Toast.makeText(context, R.string.no_available_application, Toast.LENGTH_LONG).show()
                }
            }

            MessageType.IMAGE -> {
                val intent = Intent(context, AttachmentViewActivity::class.java)
                // Only the id is passed; the viewer loads the image itself, and nothing is
                // decrypted here.
                intent.putExtra("CONVERSATION_ITEM_ID", attachment.id)
                context.startActivity(intent)
            }

            MessageType.VIDEO -> {
                val decryptedFile = CsgProvider.instance.attachmentService().getDecryptedFile(
                    attachment.path!!,
                    attachment.keyMaterial!!
                ) ?: throw FileNotFoundException()

                var uri: Uri
                try {
                    uri = ArchiverUtils.getContentUri(decryptedFile)
                } catch (error: Exception) {
                    // If the content URI cannot be built, any exception falls back to a plain file
                    // URI for the same decrypted file.
                    uri = Uri.fromFile(decryptedFile)
                }

                val intent = Intent(context, VideoPlayerActivity::class.java)
                intent.data = uri
                context.startActivity(intent)
            }

            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Create a thumbnail version of a bitmap.
     * The big version will have a  height of 300 when the small one will have height of 280 dp
     *
     * @param imageAttachment bitmap to transform
     * @param isBigSize       if true the thumbnail will be a big or a small one
     *
     * @return a thumbnail of the bitmap
     */
    fun createThumbnail(imageAttachment: Bitmap, isBigSize: Boolean): Bitmap {
        // The big size of 300 is used as is, while 280 goes through Utils.dpToPx.
        val height = if (isBigSize) 300 else Utils.dpToPx(280)

        val sourceWidth = imageAttachment.width
        val sourceHeight = imageAttachment.height

        val needsRotate = sourceHeight > sourceWidth
        val biggestSide = if (needsRotate) sourceHeight else sourceWidth
        val smallestSide = if (needsRotate) sourceWidth else sourceHeight
        val ratio = biggestSide.toFloat() / smallestSide.toFloat()
        // The requested height is applied to the longest side. For example, 1200x800 with the big
        // size gives a ratio of 1.5 and ceil(300 / 1.5) = 200, so the result is 300 wide and 200
        // high. A square 500x500 gives 300x300.
        val width = ceil((height / ratio).toDouble()).toInt()

        // For portrait sources the pair is swapped, so 800x1200 becomes 200 wide and 300 high.
        val measures = if (needsRotate) Measures(width, height) else Measures(height, width)

        return ThumbnailUtils.extractThumbnail(imageAttachment, measures.width, measures.height)
    }

    /**
     * Get the mime type of the file
     *
     * @param filename name of the file
     *
     * @return the mime type of the file, or "application/octet-stream" if no type is found
     */
    fun getMimeType(filename: String): String {
        if (TextUtils.isEmpty(filename)) {
            return "application/octet-stream"
        }

        if (!filename.contains(".")) {
            return "application/octet-stream"
        }

        // The name is lower-cased before lookup, so "Photo.JPG" is looked up as "jpg".
        val fileNameLower = filename.toLowerCase()
        val extensions = fileNameLower.split(".")
        if (extensions.isEmpty()) {
            return "application/octet-stream"
        }

        // Only the part after the last dot is used, so "archive.tar.gz" yields "gz". A trailing
        // dot yields an empty extension.
        val extension = extensions[extensions.lastIndex]

        val mimeTypeMap = MimeTypeMap.getSingleton()
        // An unrecognised extension falls back to the same generic binary type as the empty and
        // dot-less cases.
        return mimeTypeMap.getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    /**
     * Check if we can proceed with downloading.
     * Check if we are connected to the Network,
     * if download manager is enabled and
     * if we have enough memory. If all rules are validated
     * we can check if uri is valid.
     *
     * @param item the attachment to check
     *
     * @return CsgDownloadAvailabilityStatus the result of the test
     *
     * @see CsgDownloadAvailabilityStatus
     */
    fun getDownloadAvailability(item: CsgAttachment): CsgDownloadAvailabilityStatus {

        // Check the connection state with the network
        val isConnected = CsgProvider.instance.connectionController().isConnected()
        // The checks run in a fixed order, and the first failure decides the status returned. A
        // disconnected device reports the connection problem even if the other checks would also
        // fail.
        if (!isConnected) {
            return CsgDownloadAvailabilityStatus.NOT_AVAILABLE_CONNECTION
        }

        // check if download manager is enabled
        val application = MainApplication.instance
        val settingState = application.packageManager.getApplicationEnabledSetting("com.android.providers.downloads")
        if (settingState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
            || settingState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        ) {
            return CsgDownloadAvailabilityStatus.NOT_AVAILABLE_MANAGER_DISABLED
        }

        // Check if there is the fileSize attribute
        if (item.fileSize == null) {
            return CsgDownloadAvailabilityStatus.NOT_AVAILABLE_NO_FILE_SIZE
        }

        // check how much memory there is available
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        // This is the free size as available blocks times block size. For example, 1000 blocks of
        // 4096 give 4,096,000, which is compared directly with fileSize.
        val freeMemory = stat.availableBlocksLong * stat.blockSizeLong
        val fileSize = item.fileSize!!
        if (freeMemory < fileSize) {
            return CsgDownloadAvailabilityStatus.NOT_AVAILABLE_NO_MEMORY
        }

        val uri = item.uri
        if (TextUtils.isEmpty(uri)) {
            return CsgDownloadAvailabilityStatus.NOT_AVAILABLE_EMPTY_URI
        }
        val uriData = Uri.parse(uri)
        val scheme = uriData.scheme
        var isHttpScheme = false
        if (!TextUtils.isEmpty(scheme)) {
            // The scheme is trimmed and lower-cased, so "HTTPS" and " http" both pass. A missing
            // scheme or something like "ftp" is rejected.
            isHttpScheme = scheme!!.trim().toLowerCase(Locale.US).startsWith("http")
        }
        if (!isHttpScheme) {
            return CsgDownloadAvailabilityStatus.NOT_AVAILABLE_INVALID_SCHEME
        }

        return CsgDownloadAvailabilityStatus.AVAILABLE
    }


    /**
     * Filter generic files
     * @param list list of entities
     * @param isAudio filter of type
     */
    fun filterGenericFiles(list: List<CsgAttachment>, isAudio: Boolean): List<CsgAttachment> {
        // Non-generic attachments are dropped in both branches. The non-audio branch keeps every
        // other generic file type, including unrecognised ones.
        val genericFiles = list
            .filter { it.attachmentType == MessageType.GENERIC_FILE }
        return if (isAudio) {
            genericFiles
                .filter { CsgGenericFileType.fromFileName(it.filename) == CsgGenericFileType.AUDIO }
        } else {
            genericFiles
                .filter { CsgGenericFileType.fromFileName(it.filename) != CsgGenericFileType.AUDIO }
        }
    }

    /**
     * This holds the target width and height passed to ThumbnailUtils.extractThumbnail.
     */
    data class Measures(val width: Int, val height: Int)
}
