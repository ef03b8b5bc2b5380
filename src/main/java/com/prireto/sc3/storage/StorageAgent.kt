package com.prireto.sc3.storage

import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.repository.CciRequestRepository
import com.prireto.sc3.storage.repository.CciRequestRepositoryImpl
import com.prireto.sc3.storage.repository.ContactRepository
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.prireto.sc3.storage.repository.ConversationItemRepository
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import com.prireto.sc3.storage.repository.ConversationRepository
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.prireto.sc3.storage.repository.PbxExtensionRepository
import com.prireto.sc3.storage.repository.PbxExtensionRepositoryImpl
import com.prireto.sc3.storage.repository.RepositoryFactoryImpl
import com.soltavia.csg4.services.database.DBManager
import de.greenrobot.event.EventBus
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands out the DAOs and repositories of the account database that is open when it is built.
 */
class StorageAgent {
    val daoSession: DaoSession = DBManager.getDaoSession()!!

    val contactDao = daoSession.dbContactDao
    val conversationDao = daoSession.dbConversationDao
    val messageDao = daoSession.dbMessageDao
    val attachmentDao = daoSession.dbAttachmentDao
    val callDao = daoSession.dbCallDao
    val keyExchangeDao = daoSession.dbKeyExchangeDao

    val contactRepository: ContactRepository = ContactRepositoryImpl(
        daoSession.dbContactProfileCardDao,
        contactDao,
        daoSession.dbContactProfilePictureDao,
        EventBus.getDefault(),
        daoSession.dbContactKeyDao,
        daoSession.dbContactAliasDao
    )

    val pbxExtensionRepository: PbxExtensionRepository = PbxExtensionRepositoryImpl(daoSession.dbPbxExtensionDao)

    val conversationRepository: ConversationRepository = ConversationRepositoryImpl(conversationDao)

    val conversationItemRepository: ConversationItemRepository = ConversationItemRepositoryImpl(daoSession)

    val cciRequestRepository: CciRequestRepository = CciRequestRepositoryImpl(daoSession.dbEcsRequestDao)

    @JvmField
    val repositoryFactory = RepositoryFactoryImpl(daoSession)

    private val receivedGuids: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val readGuids: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The guids of received messages whose RECEIVED status is still to be reported to the server. */
    fun msgReceived(): MutableCollection<String> = receivedGuids

    /** The guids of read messages whose READ status is still to be reported to the server. */
    fun msgRead(): MutableCollection<String> = readGuids
}
