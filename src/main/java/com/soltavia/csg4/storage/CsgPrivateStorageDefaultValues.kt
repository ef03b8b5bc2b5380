package com.soltavia.csg4.storage

/**
 * The values private settings have while none is stored.
 */
class CsgPrivateStorageDefaultValues {
    fun getDefaultValue(key: PrivateKey): String? = key.defaultValue
}
