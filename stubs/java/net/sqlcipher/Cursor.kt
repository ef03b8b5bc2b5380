// Stand-in for SQLCipher's Cursor (its AAR holds Android binaries only): Android's own cursor.
package net.sqlcipher

typealias Cursor = android.database.Cursor
