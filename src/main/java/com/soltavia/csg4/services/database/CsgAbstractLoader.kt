package com.soltavia.csg4.services.database

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

/**
 * Runs the SQL that [build] makes and turns each row into a [T] through [map].
 */
abstract class CsgAbstractLoader<T>(protected val database: SQLiteDatabase) {

    abstract fun build(): String

    abstract fun map(cursor: Cursor): T

    open fun execute(): List<T> = database.rawQuery(build(), null).use { cursor ->
        val result = ArrayList<T>(cursor.count)
        while (cursor.moveToNext()) {
            result.add(map(cursor))
        }
        result
    }

    /** The first row; throws [CsgEmptyCursorException] when there is none. */
    fun loadFirst(): T = database.rawQuery(build(), null).use { cursor ->
        if (!cursor.moveToFirst()) throw CsgEmptyCursorException()
        map(cursor)
    }

    fun count(): Int = database.rawQuery("SELECT COUNT(*) FROM (${build()})", null).use { cursor ->
        cursor.moveToFirst()
        cursor.getInt(0)
    }
}
