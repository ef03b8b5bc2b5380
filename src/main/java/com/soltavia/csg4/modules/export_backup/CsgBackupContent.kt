package com.soltavia.csg4.modules.export_backup

import com.prireto.sc3.storage.dao.DbContactAliasDao
import com.prireto.sc3.storage.dao.DbContactDao
import com.prireto.sc3.storage.dao.DbContactProfileCardDao
import com.prireto.sc3.storage.dao.DbConversationDao
import com.prireto.sc3.storage.dao.DbMessageDao
import com.soltavia.csg4.modules.import_backup.CsgImportBackupConstants
import com.soltavia.csg4.services.database.DBManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a backup holds: the account's conversations, that is the contacts they are with (with their
 * names and aliases), the conversations and their text messages, as the rows of their tables under
 * BACKUP_CONFIGURATION. Attachments (their files live outside the database), calls and the account's
 * own settings and keys stay out.
 */
object CsgBackupContent {
    private val tables = listOf(DbContactDao.TABLENAME, DbContactAliasDao.TABLENAME, DbContactProfileCardDao.TABLENAME,
        DbConversationDao.TABLENAME, DbMessageDao.TABLENAME)

    fun read(): ByteArray = JSONObject().put(CsgExportBackupConstants.BACKUP_CONFIGURATION.name, JSONObject().apply {
        tables.forEach { table ->
            put(table, JSONArray().apply {
                DBManager.getDaoSession()!!.database.rawQuery("SELECT * FROM $table", null).use { row ->
                    while (row.moveToNext()) put(JSONObject().apply { row.columnNames.forEachIndexed { i, column -> put(column, row.getString(i)) } })
                }
            })
        }
    }).toString().toByteArray()

    /** Puts the rows back, each in place of the one with its id. */
    fun write(backup: ByteArray) {
        val content = JSONObject(String(backup)).getJSONObject(CsgImportBackupConstants.BACKUP_CONFIGURATION.name)
        val session = DBManager.getDaoSession()!!
        session.runInTx {
            tables.forEach { table ->
                val rows = content.getJSONArray(table)
                for (i in 0 until rows.length()) {
                    val columns = rows.getJSONObject(i).keys().asSequence().toList()
                    session.database.execSQL("INSERT OR REPLACE INTO $table (${columns.joinToString { "\"$it\"" }}) VALUES (${columns.joinToString { "?" }})",
                        columns.map { rows.getJSONObject(i).getString(it) }.toTypedArray())
                }
            }
        }
        session.clear()
    }
}
