/*
 * Reads one page of the call history in a single SQL query. Each call is joined to its
 * conversation's contact and that contact's profile card, filtered by a LIKE on the derived name
 * and sorted newest first. Each row becomes a CsgCallRecord.
 */
package com.soltavia.csg4.services.message

import android.database.sqlite.SQLiteDatabase
import com.soltavia.csg4.services.call.CsgCallRecord
import com.soltavia.csg4.services.call.CsgDisconnectCause

/**
 * One page of the call history, newest first: the calls whose contact's name contains
 * [filterText], rows pageIndex * pageSize until (pageIndex + 1) * pageSize.
 */
class CallRecordLoader(
    private val database: SQLiteDatabase,
    private val pageIndex: Int,
    private val pageSize: Int,
    private val filterText: String
) {
    /**
     * The arguments bind in order to LIKE, LIMIT and OFFSET, so pageIndex 2 with pageSize 20 gives
     * LIMIT 20 OFFSET 40, which is rows 40 to 59. NAME is never null because its COALESCE ends
     * with an empty string, so any call can match.
     */
    fun execute(): List<CsgCallRecord> =
        database.rawQuery(QUERY, arrayOf("%$filterText%", pageSize.toString(), (pageIndex * pageSize).toString())).use { cursor ->
            val records = ArrayList<CsgCallRecord>()
            while (cursor.moveToNext()) {
                // Column 4, the end time, stays null when no end was stored, and INCOMING and READ
                // are integers where any nonzero value counts as true.
                records.add(CsgCallRecord(
                    cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                    if (cursor.isNull(4)) null else cursor.getLong(4), cursor.getInt(5) != 0, cursor.getInt(6) != 0,
                    CsgDisconnectCause.fromCode(cursor.getInt(7))
                ))
            }
            records
        }

    /**
     * The LEFT JOIN keeps calls whose contact has no profile card; their name then falls through
     * the COALESCE to an empty string.
     */
    private companion object {
        /** The contact's name: nickname, else first and last name, else the last alias. */
        const val QUERY = """
            SELECT DB_CALL._id, DB_CONTACT.UID,
                COALESCE(NULLIF(P.NICKNAME, ''), NULLIF(TRIM(IFNULL(P.FIRST_NAME, '') || ' ' || IFNULL(P.LAST_NAME, '')), ''), P.LAST_ALIAS, '') AS NAME,
                DB_CALL.TIMESTAMP, DB_CALL.TIMESTAMP_ENDED, DB_CALL.INCOMING, DB_CALL.READ, DB_CALL.DISCONNECT_CAUSE
            FROM DB_CALL
            JOIN DB_CONVERSATION ON DB_CONVERSATION._id = DB_CALL.CONVERSATION_ID
            JOIN DB_CONTACT ON DB_CONTACT._id = DB_CONVERSATION.CONTACT_ID
            LEFT JOIN DB_CONTACT_PROFILE_CARD P ON P._id = DB_CONTACT.PROFILE_CARD_ID
            WHERE NAME LIKE ?
            ORDER BY DB_CALL.TIMESTAMP DESC
            LIMIT ? OFFSET ?"""
    }
}
