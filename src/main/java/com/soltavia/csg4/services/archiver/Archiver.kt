package com.soltavia.csg4.services.archiver

import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.storage.StorageAgent
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Archiving: copies of the local user's outgoing messages and of both sides of calls go to the
 * conversation with the archive contact (archiverUid). Off while no archive contact is set.
 */
class Archiver : KoinComponent {
    private val storageAgent: StorageAgent by inject()

    var archiverUid: String? = null

    /**
     * The encoded audio frames of the current call, each side on its own.
     */
    var outgoingAudio: MutableList<ByteArray>? = mutableListOf()
    var incomingAudio: MutableList<ByteArray>? = mutableListOf()

    fun isEnabled(): Boolean = archiverUid != null

    fun selectedConversationId(): Long? = archiverUid
        ?.let { storageAgent.contactRepository.findByUid(it) }
        ?.let { storageAgent.conversationRepository.findByContactId(it.id).id }

    /**
     * The local user's own contact, if the contact list holds one.
     */
    fun ownContactId(): Long? = storageAgent.contactRepository.findByUid(PrivateStorage.getString(PrivateKey.USER_UID))?.id

    fun hasOwnContact(): Boolean = ownContactId() != null

    /**
     * The own contact is listed only when it is the archive contact.
     */
    fun includesOwnContact(): Boolean = isEnabled() && archiverUid == PrivateStorage.getString(PrivateKey.USER_UID)

    fun archive(type: ArchiverMessageType, frame: ByteArray) {
        if (!isEnabled()) return
        when (type) {
            ArchiverMessageType.CALL_OUTGOING -> outgoingAudio?.add(frame.copyOf())
            ArchiverMessageType.CALL_INCOMING -> incomingAudio?.add(frame.copyOf())
            else -> {}
        }
    }

    /**
     * e.g. call_outgoing_20261217_115633.opus
     */
    fun buildArchiveName(callTime: Long, type: ArchiverMessageType): String =
        "${type.name.toLowerCase(Locale.US)}_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(callTime))}.opus"
}
