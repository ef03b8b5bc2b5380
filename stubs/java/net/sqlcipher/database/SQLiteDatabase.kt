// Stand-in for SQLCipher's SQLiteDatabase (its AAR holds Android binaries only): Android's own SQLite.
package net.sqlcipher.database

typealias SQLiteDatabase = android.database.sqlite.SQLiteDatabase
