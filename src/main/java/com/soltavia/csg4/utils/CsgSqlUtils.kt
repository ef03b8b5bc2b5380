/*
 * Each getter looks up the column with getColumnIndexOrThrow, so a column name the query did not
 * select throws IllegalArgumentException instead of reading index -1.
 */
package com.soltavia.csg4.utils

import android.database.Cursor

/**
 * Reads a column of the cursor's current row by name; a NULL value reads as null.
 */
object CsgSqlUtils {
    /**
     * What getInt returns for a NULL value is left to the Cursor implementation, so checking
     * isNull first is what tells NULL apart from a stored 0.
     */
    @JvmStatic
    fun getInt(cursor: Cursor, column: String): Int? =
        cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getInt(it) }

    @JvmStatic
    fun getLong(cursor: Cursor, column: String): Long? =
        cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getLong(it) }

    @JvmStatic
    fun getString(cursor: Cursor, column: String): String? =
        cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getString(it) }

    @JvmStatic
    fun getBlob(cursor: Cursor, column: String): ByteArray? =
        cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getBlob(it) }
}
