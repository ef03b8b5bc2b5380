/*
 * Holds the localized never, always and only-on-Wi-Fi labels, read from a Koin-injected Context on
 * first use of the object, so Koin must provide a Context by then.
 */
package com.soltavia.csg4.modules.settings.preferences.automatic_download

import android.content.Context
import com.cellcrypt.nextgen.R
import org.koin.core.KoinComponent
import org.koin.core.inject

object CsgAutoDownloadOptionStrings : KoinComponent {
    val context: Context by inject()
    val never: String = context.getString(R.string.never)
    val always: String = context.getString(R.string.always)
    val onlyOnWifi: String = context.getString(R.string.only_on_wifi)
}
