package com.prireto.sc3.strategies

import com.prireto.sc3.storage.dao.DbConversationItem
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.CryptoServiceImpl

/**
 * How a message's content is prepared for the server.
 */
object SendMessageStrategy {

    /**
     * The content encrypted with the contact's exchanged key; null without a key.
     */
    @JvmStatic
    fun encrypt(content: ByteArray, keyData: ByteArray?): ByteArray? {
        keyData ?: return null
        return (CsgProvider.instance.cryptoService() as CryptoServiceImpl).getWorker().encryptMessage(content, keyData)
    }

    /**
     * The nickname the local user has in the item's group conversation, if it is one.
     */
    @JvmStatic
    fun senderNickname(item: DbConversationItem?): String? {
        val groupMemberId = (item as? com.prireto.sc3.storage.dao.DbMessageApiItem)?.groupMemberId ?: return null
        return CsgProvider.instance.storageAgent().daoSession.dbGroupMemberDao.load(groupMemberId)?.displayName
    }
}
