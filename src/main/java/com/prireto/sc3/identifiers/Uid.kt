package com.prireto.sc3.identifiers

import com.prireto.sc3.storage.dao.DbGroupMemberDao
import com.soltavia.csg4.services.database.DBManager

/**
 * A user or group id as the server hands it out.
 */
open class Uid(val value: String) {
    override fun toString() = value
    override fun equals(other: Any?) = other is Uid && other.javaClass == javaClass && other.value == value
    override fun hashCode() = value.hashCode()

    companion object {
        /** A [GroupUid] when stored group members name [value] as their group, else a [ContactUid]. */
        @JvmStatic
        fun parse(value: String): Uid {
            val members = DBManager.getDaoSession()?.dbGroupMemberDao?.queryBuilder()?.where(DbGroupMemberDao.Properties.GroupUid.eq(value))
            return if ((members?.count() ?: 0) > 0) GroupUid(value) else ContactUid(value)
        }
    }
}

/** The id of a person. */
class ContactUid(value: String) : Uid(value)

/** The id of a group. */
class GroupUid(value: String) : Uid(value)
