package com.prireto.sc3.storage.repository

import com.cellcrypt.nextgen.R
import com.prireto.sc3.MainApplication
import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactDao
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbEcsNotificationType
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

/**
 * Writes the group events the group gateway reports into the group's conversation, each as a read
 * incoming message such as "Ann Lee joined the group".
 */
class BaseConversationItemRepository(private val daoSession: DaoSession) {

    /** [userUid] is named by its contact's display name when the contact is stored; [guid] identifies the event. */
    @Synchronized
    fun addNotification(group: DbContact, conversation: DbConversation, type: DbEcsNotificationType, userUid: String?, guid: String): DbMessage {
        val user = userUid?.let { daoSession.dbContactDao.queryBuilder().where(DbContactDao.Properties.Uid.eq(it)).unique() }
        val name = user?.profileCard?.getDisplayName() ?: userUid.orEmpty()
        val text = MainApplication.getContext().getString(TEXTS.getValue(type), name)
        return DbMessage(null, conversation.id, Date(), true, true, guid, DbMessageStatus.NONE.ordinal, null, text)
            .also { daoSession.dbMessageDao.insert(it) }
    }

    private companion object {
        val TEXTS = mapOf(
            DbEcsNotificationType.GROUP_CREATED to R.string.group_notification_created,
            DbEcsNotificationType.GROUP_DELETED to R.string.group_notification_deleted,
            DbEcsNotificationType.USER_ADDED to R.string.group_notification_user_added,
            DbEcsNotificationType.USER_LEFT to R.string.group_notification_user_left,
            DbEcsNotificationType.USER_LEAVING to R.string.group_notification_user_leaving,
            DbEcsNotificationType.USER_REMOVED to R.string.group_notification_user_removed
        )
    }
}
