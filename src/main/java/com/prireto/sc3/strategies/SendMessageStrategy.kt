package com.prireto.sc3.strategies

import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbGroupMemberDao
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage

/**
 * How a message's content is prepared for the server.
 */
object SendMessageStrategy {

    /**
     * The content encrypted for the contact whose public key is keyData; null without a key.
     */
    @JvmStatic
    fun encrypt(content: ByteArray, keyData: ByteArray?): ByteArray? {
        keyData ?: return null
        return (CsgProvider.instance.cryptoService() as CryptoServiceImpl).getWorker().encryptMessage(content, CsgProvider.instance.userCryptoDetails().privateKey, keyData)
    }

    /**
     * The local user's name in the item's conversation when that is a group, else null.
     */
    @JvmStatic
    fun senderNickname(item: DbConversationItem?): String? {
        item ?: return null
        val storage = CsgProvider.instance.storageAgent()
        val groupUid = storage.contactRepository.findById(storage.conversationDao.load(item.conversationId).contactId)?.uid ?: return null
        return storage.daoSession.dbGroupMemberDao.queryBuilder()
            .where(DbGroupMemberDao.Properties.GroupUid.eq(groupUid), DbGroupMemberDao.Properties.Uid.eq(PrivateStorage.getString(PrivateKey.USER_UID)))
            .limit(1).unique()?.displayName
    }
}
