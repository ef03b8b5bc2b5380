package com.soltavia.csg4.services.database

/**
 * The password of the database of the account [uid], encrypted with the key store key [identifier].
 */
data class DBInfo(val uid: String, val password: String, val identifier: String)
