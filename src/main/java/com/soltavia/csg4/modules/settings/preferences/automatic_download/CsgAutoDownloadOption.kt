package com.soltavia.csg4.modules.settings.preferences.automatic_download

/**
 * When an attachment is downloaded on arrival; stored under its option name.
 */
enum class CsgAutoDownloadOption(val optionName: String) {
    NEVER(CsgAutoDownloadOptionStrings.never),
    ALWAYS(CsgAutoDownloadOptionStrings.always),
    WIFI(CsgAutoDownloadOptionStrings.onlyOnWifi);

    companion object {
        fun getByOptionName(optionName: String?): CsgAutoDownloadOption? =
            values().firstOrNull { it.optionName == optionName }
    }
}
