package com.soltavia.csg4.services.messaging.loader

import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbGroupMemberDao
import com.soltavia.csg4.services.messaging.dto.CsgGroupMemberData

/**
 * The members of the group with uid groupUid: (member uid, what the chat shows of them).
 */
class CsgGroupMemberDataLoader(private val session: DaoSession, private val groupUid: String) {
    fun load(): List<Pair<String, CsgGroupMemberData?>> =
        session.dbGroupMemberDao.queryBuilder().where(DbGroupMemberDao.Properties.GroupUid.eq(groupUid)).list()
            .map { it.uid to CsgGroupMemberData(it.displayName) }
}
