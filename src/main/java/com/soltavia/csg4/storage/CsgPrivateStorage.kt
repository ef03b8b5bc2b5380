package com.soltavia.csg4.storage

import com.soltavia.csg4.services.database.CsgDbManager
import com.soltavia.csg4.services.private_storage.CsgPrivateStorageService
import com.soltavia.csg4.services.private_storage.PrivateStorageServiceImpl
import com.prireto.sc3.storage.dao.DbSetting

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Proxy class between the private storage database and the rest of the app.
 */
class CsgPrivateStorage : KoinComponent {
    // The StorageService corresponding to this class.
    private val privateStorageServiceLazy: Lazy<CsgPrivateStorageService> = inject()

    // The CsgDbManager to check if the database is open or close.
    private val dbManagerLazy: Lazy<CsgDbManager> = inject()

    // The default values for the storage.
    private val defaultValues = CsgPrivateStorageDefaultValues()

    // This map accounts for settings that have already been recovered from the database.
    // Keys without a stored setting are cached with the key's default value.
    private val settingsCache: MutableMap<PrivateKey, String?>


    // Initializes the cache.
    init {
        // Fill the cache.
        settingsCache = mutableMapOf()
        // Every key is cached once, holding either its stored value or key.defaultValue.
        for (key in PrivateKey.values()) {
            // Find the setting corresponding to the current key.
            val name = key.name
            // Only PrivateStorageServiceImpl is supported; any other injected implementation
            // throws ClassCastException.
            val setting = (privateStorageService as PrivateStorageServiceImpl).findSettingByName(name)
            // Cache its value, or the key's default value if there is no setting.
            settingsCache.put(key, if (setting != null) setting.settingValue else key.defaultValue)
        }
    }

    /**
     * Get a value from the storage.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to retrieve.
     * @return <i>String</i> - The value.
     * @throws RuntimeException If the PrivateStorage was used without opening the database first.
     */
    fun getString(key: PrivateKey): String? {
        // Do not recover the data from the storage if the database is not open>>
        if (!dbManagerLazy.value.isOpen()) {
            //>> Throw an error..
            throw RuntimeException("Tried to use PrivateStorage with database closed")
        }

        // Check if the value is in cache.
        cachedString(key)?.let {
            // If it is, return it.
            return it
        }
        // In any other case, return the default value for that key (i.e. the value in the storage is the default).
        return defaultValues.getDefaultValue(key)
    }

    /**
     * Get a value from the storage.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to retrieve.
     * @return <i>Boolean</i> - The value.
     * @throws RuntimeException If the PrivateStorage was used without opening the database first.
     */
    fun getBoolean(key: PrivateKey): Boolean {
        // Anything other than "true" (any case) reads as false. `!!` throws if neither cache nor
        // defaultValues has a value.
        return java.lang.Boolean.parseBoolean(getString(key)!!)
    }

    /**
     * Get a value from the storage.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to retrieve.
     * @return <i>Float</i> - The value.
     * @throws RuntimeException If the PrivateStorage was used without opening the database first.
     */
    fun getFloat(key: PrivateKey): Float {
        // Throws NumberFormatException when the stored text is not numeric.
        return getString(key)!!.toFloat()
    }

    /**
     * Get a value from the storage.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to retrieve.
     * @return <i>Int</i> - The value.
     * @throws RuntimeException If the PrivateStorage was used without opening the database first.
     */
    fun getInt(key: PrivateKey): Int {
        // A value written by setFloat, such as "3.0", fails here.
        return Integer.parseInt(getString(key)!!)
    }

    /**
     * Save a value in the storage.
     * If the value passed is null or blank it will be deleted from the storage.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to save.
     * @param value <i>String</i> - The value itself.
     * @throws RuntimeException If [PrivateStorage] was used without opening the database first.
     */
    fun setString(key: PrivateKey, value: String?) {
        // Do not store anything if the database is not open>>
        if (!dbManagerLazy.value.isOpen()) {
            //>> throw an error.
            throw RuntimeException("Tried to use PrivateStorage with database closed")
        }
        // If the value to save is null or blank >>
        if (value == null || value.trim { it <= ' ' }.isEmpty()) {
            //>> remove it from memory and stored settings.
            settingsCache.remove(key)
            // Whitespace-only input such as "  " also deletes the setting. Later reads fall back
            // to defaultValues.getDefaultValue.
            removeString(key)
        }

        // >> In any other case:
        else {
            // Cache and store the setting.
            storeString(key, value)
        }
    }

    /**
     * Save a value in the storage.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to save.
     * @param value <i>Boolean</i> - The value itself.
     * @throws RuntimeException If [PrivateStorage] was used without opening the database first.
     */
    fun setBoolean(key: PrivateKey, value: Boolean) {
        // Stores "true"/"false", which getBoolean parses back exactly.
        setString(key, value.toString())
    }

    /**
     * Save a value in the storage.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to save.
     * @param value <i>Float</i> - The value itself.
     * @throws RuntimeException If [PrivateStorage] was used without opening the database first.
     */
    fun setFloat(key: PrivateKey, value: Float) {
        // 1.5f is stored as "1.5" and read back unchanged by getFloat.
        setString(key, value.toString())
    }

    /**
     * Save a value in the storage.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to save.
     * @param value <i>Integer</i> - The value itself.
     * @throws RuntimeException If [PrivateStorage] was used without opening the database first.
     */
    fun setInt(key: PrivateKey, value: Int) {
        setString(key, value.toString())
    }

    /**
     * Save a value in the storage.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to save.
     * @param value <i>Long</i> - The value itself.
     * @throws RuntimeException If [PrivateStorage] was used without opening the database first.
     */
    fun setLong(key: PrivateKey, value: Long) {
        // Read back with getString; getInt throws for values outside Int range, e.g. 3000000000.
        setString(key, value.toString())
    }

    /**
     * @param key <i>PrivateKey</i> - The key that identifies the value to retrieve.
     * @return <i>String</i> - The cached value for the <i>key</i>, or null if none is cached.
     */
    private fun cachedString(key: PrivateKey): String? {
        // Null means the key was removed or was cached as null; getString treats both as "use the
        // default".
        return settingsCache.get(key)
    }

    /**
     * Stores a <i>value</i> for a setting with a <i>key</i> in memory and in the database.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to save.
     * @param value <i>String</i> - The value itself.
     */
    private fun storeString(key: PrivateKey, value: String) {
        // Save the given value in the cache.
        settingsCache.put(key, value)

        // Find the setting corresponding to the key given.
        val name = key.name
        val service = privateStorageService as PrivateStorageServiceImpl
        // The cache is already updated, so a throwing DAO call leaves the new value in memory but
        // not in the database.
        val setting = service.findSettingByName(name)

        // One row per key name: the lookup decides between insert and update, so repeated writes
        // reuse the same row.
        if (setting == null) {
            // Insert a new setting corresponding to the key given, with the value given.
            val newSetting = DbSetting()
            newSetting.settingName = name
            newSetting.settingValue = value
            service.settingDao.insert(newSetting)
        } else {
            // Update the existing setting with the value given.
            setting.settingName = name
            setting.settingValue = value
            service.settingDao.update(setting)
        }
    }

    /**
     * Delete the setting with a <i>key</i> from the database.
     *
     * @param key <i>PrivateKey</i> - The key that identifies the value to delete.
     */
    private fun removeString(key: PrivateKey) {
        // Find the setting corresponding to the current key.
        val name = key.name
        val service = privateStorageService as PrivateStorageServiceImpl
        // Does nothing when no row exists for the key.
        val setting = service.findSettingByName(name)

        // If there is a setting >>
        setting?.let {
            // >> Remove the setting.
            service.settingDao.delete(setting)
        }
    }


    // Getters and setters
    // The property delegate that encapsulates the reference to the service implementing the private storage.
    public val privateStorageService: CsgPrivateStorageService
        get() = privateStorageServiceLazy.value
}
