package com.soltavia.csg4.storage

import com.soltavia.csg4.modules.settings.preferences.automatic_download.CsgAutoDownloadOption

/**
 * The values private settings have while none is stored.
 */
class CsgPrivateStorageDefaultValues {
    fun getDefaultValue(key: PrivateKey): String? = key.defaultValue ?: when (key) {
        // Auto-download is stored as an option name, a localised label: off until chosen.
        PrivateKey.AUTO_DOWNLOAD_VN, PrivateKey.AUTO_DOWNLOAD_IMAGE, PrivateKey.AUTO_DOWNLOAD_VIDEO,
        PrivateKey.AUTO_DOWNLOAD_AUDIO, PrivateKey.AUTO_DOWNLOAD_FILE -> CsgAutoDownloadOption.NEVER.optionName
        else -> null
    }
}
