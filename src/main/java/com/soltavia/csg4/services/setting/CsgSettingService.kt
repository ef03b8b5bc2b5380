package com.soltavia.csg4.services.setting

/**
 * Supplies the rows of the settings list.
 */
interface CsgSettingService {
    fun getSettingItems(): List<CsgSettingItem>
}
