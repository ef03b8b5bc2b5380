package com.soltavia.csg4.services.private_storage

import com.prireto.sc3.storage.dao.DbSetting
import com.prireto.sc3.storage.dao.DbSettingDao
import com.soltavia.csg4.services.database.DBManager

/**
 * Reads and writes the settings table of the open account database.
 */
class PrivateStorageServiceImpl : CsgPrivateStorageService {

    val settingDao: DbSettingDao
        get() = DBManager.getDaoSession()!!.dbSettingDao

    fun findSettingByName(name: String): DbSetting? =
        settingDao.queryBuilder().where(DbSettingDao.Properties.SettingName.eq(name)).unique()
}
