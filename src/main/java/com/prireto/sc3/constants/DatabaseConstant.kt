package com.prireto.sc3.constants

/**
 * SQL pieces shared by the repositories.
 */
object DatabaseConstant {
    /** Orders contacts joined with their profile card by the name shown for them, ignoring case. */
    const val CONTACT_ORDER_BY =
        "COALESCE(NULLIF(NICKNAME, ''), NULLIF(TRIM(IFNULL(FIRST_NAME, '') || ' ' || IFNULL(LAST_NAME, '')), ''), LAST_ALIAS) COLLATE NOCASE"
}
