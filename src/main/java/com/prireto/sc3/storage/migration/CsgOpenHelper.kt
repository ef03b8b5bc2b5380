package com.prireto.sc3.storage.migration

import android.content.Context
import com.prireto.sc3.storage.dao.DaoMaster
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

/**
 * Opens the database of the account [uid]; a new database gets every table, an older one the tables it lacks.
 */
class CsgOpenHelper(context: Context, uid: String) : SQLiteOpenHelper(context, "$uid.db", null, DaoMaster.SCHEMA_VERSION) {

    override fun onCreate(db: SQLiteDatabase) = DaoMaster.createAllTables(db, false)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = DaoMaster.createAllTables(db, true)
}
