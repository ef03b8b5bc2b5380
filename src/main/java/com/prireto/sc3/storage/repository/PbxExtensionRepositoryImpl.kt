/*
 * Stores PBX extensions under the key "uid#number", so saving the same uid and number again
 * replaces the row.
 */
package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DbPbxExtension
import com.prireto.sc3.storage.dao.DbPbxExtensionDao

class PbxExtensionRepositoryImpl(@JvmField val dao: DbPbxExtensionDao) : PbxExtensionRepository {

    override fun findByKey(key: String): DbPbxExtension? = dao.load(key)

    override fun findAllByUid(uid: String?): List<DbPbxExtension> =
        dao.queryBuilder().where(DbPbxExtensionDao.Properties.Uid.eq(uid)).list()

    override fun save(alias: String?, uid: String, name: String, number: String) {
        // For example, uid "u1" and number "200" give the key "u1#200".
        dao.insertOrReplace(DbPbxExtension("$uid#$number", alias, uid, name, number))
    }
}
