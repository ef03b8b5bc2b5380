package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DbGroupMember
import com.prireto.sc3.storage.dao.DbGroupMemberDao

/**
 * The members of the account's groups, one row per group and member uid.
 */
class GroupMemberRepository(private val dao: DbGroupMemberDao) {

    fun findByGroupUid(groupUid: String): List<DbGroupMember> =
        dao.queryBuilder().where(DbGroupMemberDao.Properties.GroupUid.eq(groupUid)).list()

    @Synchronized
    fun insertMember(groupUid: String, uid: String, outgoingId: String?, displayName: String?, role: Int?, status: Int): DbGroupMember {
        val member = find(groupUid, uid) ?: DbGroupMember().apply { this.groupUid = groupUid; this.uid = uid }
        member.outgoingId = outgoingId
        member.displayName = displayName
        member.role = role
        member.status = status
        save(member)
        return member
    }

    /** Writes the member's ids, name and role, keeping its status; a new member starts with status 0. */
    @Synchronized
    fun updateMember(groupUid: String, uid: String, outgoingId: String?, displayName: String?, role: Int?): DbGroupMember =
        insertMember(groupUid, uid, outgoingId, displayName, role, find(groupUid, uid)?.status ?: 0)

    fun save(member: DbGroupMember) {
        dao.insertOrReplace(member)
    }

    private fun find(groupUid: String, uid: String): DbGroupMember? = dao.queryBuilder()
        .where(DbGroupMemberDao.Properties.GroupUid.eq(groupUid), DbGroupMemberDao.Properties.Uid.eq(uid)).unique()
}
