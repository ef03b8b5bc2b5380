package com.soltavia.csg4.services.messaging.dto

import androidx.lifecycle.MutableLiveData
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.modules.messaging.presenters.CsgPlayableAudio
import com.soltavia.csg4.services.attachment.CsgAttachment

/**
 * An audio or voice note message; uniqueId tells apart the players of one conversation.
 */
class CsgAudioMessageDTO(
    val uniqueId: Long,
    timestamp: Long,
    read: Boolean,
    status: DbMessageStatus,
    attachment: CsgAttachment
) : CsgAttachmentMessage(timestamp, read, status, attachment), CsgPlayableAudio {
    override val playbackState = MutableLiveData<Pair<Boolean, Int>>(Pair(false, 0))
}
