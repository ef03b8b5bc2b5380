/*
 * Presenter-to-activity state: one option text for each of the five media rows, plus the row click
 * callback.
 */
package com.soltavia.csg4.modules.settings.preferences.automatic_download

import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.storage.PrivateKey

class CsgAutoDownloadParameters : CsgParameters<CsgAutoDownloadParameters>() {

    var voiceNotesText: String = ""

    var imagesText: String = ""

    var videosText: String = ""

    var audiosText: String = ""

    var filesText: String = ""

    /**
     * Stays unset until the presenter's init assigns it, and any earlier read throws.
     */
    lateinit var optionClickListener: (PrivateKey) -> Unit
}
