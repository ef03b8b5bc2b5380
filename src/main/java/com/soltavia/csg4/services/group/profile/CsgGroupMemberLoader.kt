package com.soltavia.csg4.services.group.profile

import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO
import com.prireto.sc3.storage.dao.DbGroupMemberDao
import com.soltavia.csg4.services.database.CsgEmptyCursorException
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

/**
 * Loads the current members of a group (role above 0; removed members keep role 0), by name. With
 * [uid], that member only; without [admin], managers (role bit 8) are left out. [offset] and
 * [limit] page the list.
 */
class CsgGroupMemberLoader(
    private val database: SQLiteDatabase,
    private val groupUid: String,
    private val uid: String?,
    private val admin: Boolean,
    private val offset: Int?,
    private val limit: Int?
) {
    fun execute(): List<CsgGroupMemberDTO> = query().use { cursor ->
        generateSequence { if (cursor.moveToNext()) map(cursor) else null }.toList()
    }

    /** The first member; throws [CsgEmptyCursorException] when there is none. */
    fun loadFirst(): CsgGroupMemberDTO = query().use { cursor ->
        if (!cursor.moveToFirst()) throw CsgEmptyCursorException()
        map(cursor)
    }

    private fun map(cursor: Cursor) = CsgGroupMemberDTO(cursor.getString(0), cursor.getString(1) ?: "", cursor.getString(2) ?: "")

    private fun query(): Cursor {
        val columns = arrayOf(DbGroupMemberDao.Properties.Uid.columnName, DbGroupMemberDao.Properties.OutgoingId.columnName,
            DbGroupMemberDao.Properties.DisplayName.columnName)
        val role = DbGroupMemberDao.Properties.Role.columnName
        val selection = StringBuilder("${DbGroupMemberDao.Properties.GroupUid.columnName} = ? AND $role > 0")
        val args = mutableListOf(groupUid)
        uid?.let {
            selection.append(" AND ${DbGroupMemberDao.Properties.Uid.columnName} = ?")
            args.add(it)
        }
        if (!admin) selection.append(" AND ($role & 8) = 0")
        return database.query(DbGroupMemberDao.TABLENAME, columns, selection.toString(), args.toTypedArray(), null, null,
            "${DbGroupMemberDao.Properties.DisplayName.columnName} COLLATE NOCASE", limit?.let { "${offset ?: 0}, $it" })
    }
}
