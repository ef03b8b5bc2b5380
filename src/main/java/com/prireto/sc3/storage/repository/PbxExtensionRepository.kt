package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DbPbxExtension

/**
 * The PBX extensions saved for contacts, each under the key "uid#number".
 */
interface PbxExtensionRepository {
    fun findByKey(key: String): DbPbxExtension?

    fun findAllByUid(uid: String?): List<DbPbxExtension>

    fun save(alias: String?, uid: String, name: String, number: String)
}
