// Stand-in for SQLCipher's SQLiteOpenHelper: hands on to Android's SQLite, which does not encrypt, so the password opens any file.
package net.sqlcipher.database

import android.content.Context

abstract class SQLiteOpenHelper(context: Context, name: String?, factory: android.database.sqlite.SQLiteDatabase.CursorFactory?, version: Int) {

    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
        override fun onCreate(db: SQLiteDatabase) = this@SQLiteOpenHelper.onCreate(db)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = this@SQLiteOpenHelper.onUpgrade(db, oldVersion, newVersion)
    }

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    fun getWritableDatabase(password: String): SQLiteDatabase = helper.writableDatabase

    fun close() = helper.close()
}
