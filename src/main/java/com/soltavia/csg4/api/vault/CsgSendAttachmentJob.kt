package com.soltavia.csg4.api.vault

import android.util.Base64
import com.google.gson.Gson
import com.prireto.sc3.conversations.ConversationsAgent
import com.prireto.sc3.conversations.requests.SendAttachmentRequest
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.strategies.JobCompletionListener
import com.prireto.sc3.strategies.SendMessageJob
import com.prireto.sc3.strategies.SendMessageStrategy
import com.soltavia.csg4.api.CsgJobFailureReason
import com.soltavia.csg4.api.base.CsgHttpMethod
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.network.CsgConnectionException
import org.koin.core.inject
import java.io.File

/**
 * Sends one attachment: the vault gives a place (url) and a download token for the file, the
 * encrypted file is uploaded there, then the recipient is sent, encrypted with the contact's key,
 * where it lies, its token and its key. A failure goes to the listener, which decides about a retry.
 */
class CsgSendAttachmentJob(
    private val request: SendAttachmentRequest,
    private val listener: JobCompletionListener,
) : SendMessageJob(request, listener) {

    private val vaultClient: CsgVaultClient by inject()
    private val gson = Gson()

    /** The vault's answer to a new file: where to upload and download it, and the download token. */
    private class VaultFileDto(val url: String?, val authToken: String?)

    override suspend fun run() {
        val attachment = request.attachment
        try {
            val file = gson.fromJson(vaultClient.postInternal(CsgHttpMethod.POST,
                CsgProvider.instance.urlProvider.attachment.baseUrl, "{}".toByteArray()), VaultFileDto::class.java)
            if (!vaultClient.upload(attachment.id, file.url!!, File(attachment.path).readBytes())) {
                listener.handleJobFailure(this, CsgJobFailureReason.SERVER_ERROR)
                return
            }
            attachment.uri = file.url
            attachment.authToken = file.authToken
        } catch (e: CsgConnectionException) {
            listener.handleJobFailure(this, CsgJobFailureReason.BAD_CONNECTION)
            return
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Upload failed", e)
            listener.handleJobFailure(this, CsgJobFailureReason.SERVER_ERROR)
            return
        }
        if (isCancelled()) return
        val descriptor = ConversationsAgent.FileDescriptorDto(attachment.uri, attachment.authToken,
            attachment.keyMaterial?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
            attachment.filename, attachment.mimeType, attachment.fileSize)
        val key = CsgProvider.instance.storageAgent().contactRepository.findByUid(request.recipient)
            ?.getKey(ConversationsAgent.KEY_TYPE)?.key
        request.content = SendMessageStrategy.encrypt(gson.toJson(descriptor).toByteArray(Charsets.UTF_8), key)
        super.run()
    }
}
