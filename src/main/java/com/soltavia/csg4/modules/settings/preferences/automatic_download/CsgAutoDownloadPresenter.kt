/*
 * Loads each media key's stored auto download choice into the parameters. On a row click it builds
 * a radio dialog listing every CsgAutoDownloadOption name, with the stored choice preselected.
 * Picking an option writes it to PrivateStorage and then into the matching text field. Observers
 * are notified after each change, so the activity can redraw or show the pending dialog.
 */
package com.soltavia.csg4.modules.settings.preferences.automatic_download

import android.content.Context
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateKey.AUTO_DOWNLOAD_AUDIO
import com.soltavia.csg4.storage.PrivateKey.AUTO_DOWNLOAD_FILE
import com.soltavia.csg4.storage.PrivateKey.AUTO_DOWNLOAD_IMAGE
import com.soltavia.csg4.storage.PrivateKey.AUTO_DOWNLOAD_VIDEO
import com.soltavia.csg4.storage.PrivateKey.AUTO_DOWNLOAD_VN
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgDialogUtils

class CsgAutoDownloadPresenter(val context: Context) :
    CsgPresenter<CsgAutoDownloadParameters>() {
    override val parameters = CsgAutoDownloadParameters()

    /**
     * Each key must already hold a value in PrivateStorage, because a missing one makes !! throw
     * while the presenter is being constructed.
     */
    init {
        parameters
            .apply {
                voiceNotesText = PrivateStorage.getString(AUTO_DOWNLOAD_VN)!!
                imagesText = PrivateStorage.getString(AUTO_DOWNLOAD_IMAGE)!!
                videosText = PrivateStorage.getString(AUTO_DOWNLOAD_VIDEO)!!
                audiosText = PrivateStorage.getString(AUTO_DOWNLOAD_AUDIO)!!
                filesText = PrivateStorage.getString(AUTO_DOWNLOAD_FILE)!!
                optionClickListener = ::onOptionClick
            }
    }

    fun onOptionClick(key: PrivateKey) {
        val optionNames = CsgAutoDownloadOption.values().map { it.optionName }.toTypedArray()

        val currentOptionName = PrivateStorage.getString(key)!!
        val currentOption = CsgAutoDownloadOption.getByOptionName(currentOptionName)
        // Example: if the stored name belongs to the third CsgAutoDownloadOption value,
        // optionIndex is 2 and that radio button starts checked.
        val optionIndex = CsgAutoDownloadOption.values().indexOf(currentOption)

        // Only the builder is stored here, and the activity creates and shows the dialog when it
        // applies the parameters.
        parameters.dialogBuilder = CsgDialogUtils.createRadioButtonDialogBuilder(
            context = context,
            titleTextId = R.string.auto_download_options,
            radioOptionTexts = optionNames,
            initialRadioSelectionIndex = optionIndex,
            onRadioOptionSelected = { optionPosition ->

                val selectedOptionName = CsgAutoDownloadOption.values()[optionPosition].optionName
                PrivateStorage.setString(key, selectedOptionName)
                updateParameter(key, selectedOptionName)
            })

        // Notifying after dialogBuilder is set lets observers see the pending dialog. The
        // selection callback later writes storage before updating the text, so both hold the same
        // name.
        parameters.notifyObservers()
    }

    fun updateParameter(key: PrivateKey, optionName: String) {
        // Any key other than the four named ones falls through to filesText.
        when (key) {
            AUTO_DOWNLOAD_VN -> parameters.voiceNotesText = optionName
            AUTO_DOWNLOAD_IMAGE -> parameters.imagesText = optionName
            AUTO_DOWNLOAD_VIDEO -> parameters.videosText = optionName
            AUTO_DOWNLOAD_AUDIO -> parameters.audiosText = optionName
            else -> parameters.filesText = optionName
        }
        parameters.notifyObservers()
    }

    override fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }
}
