/*
 * Renders the automatic download settings screen. It gives the CsgActivity base its layout, its
 * toolbar and a CsgAutoDownloadPresenter. It copies each media type's current option text from the
 * parameters into that type's row. It wires each row's click to the shared option callback,
 * passing that row's storage key. A dialog builder that the presenter left in the parameters is
 * shown here and then nulled, so a later applyParameters with the same parameters does not open
 * the dialog again.
 */
package com.soltavia.csg4.modules.settings.preferences.automatic_download

import androidx.appcompat.widget.Toolbar
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.storage.PrivateKey.AUTO_DOWNLOAD_AUDIO
import com.soltavia.csg4.storage.PrivateKey.AUTO_DOWNLOAD_FILE
import com.soltavia.csg4.storage.PrivateKey.AUTO_DOWNLOAD_IMAGE
import com.soltavia.csg4.storage.PrivateKey.AUTO_DOWNLOAD_VIDEO
import com.soltavia.csg4.storage.PrivateKey.AUTO_DOWNLOAD_VN
import kotlinx.android.synthetic.main.csg_auto_download_settings.*

class CsgAutoDownloadActivity : CsgActivity<CsgAutoDownloadParameters>() {

    override fun getLayoutId(): Int = R.layout.csg_auto_download_settings

    override fun getToolbar(): Toolbar = csg_basic_toolbar

    // The presenter receives this activity as its Context, and later passes it to the radio dialog
    // builder.
    override fun createPresenter(): CsgPresenter<CsgAutoDownloadParameters> =
        CsgAutoDownloadPresenter(this)

    override fun setupToolbar() {
        csg_basic_toolbar.title = getString(R.string.automatic_download)
        csg_basic_toolbar.setNavigationIcon(R.drawable.ic_csg_back_arrow)
        csg_basic_toolbar.setNavigationOnClickListener { finish() }
    }

    override fun applyParameters(parameters: CsgAutoDownloadParameters) {
        // A pending dialog is shown once and then cleared
        parameters.dialogBuilder?.let {
            it.create().show()
            parameters.dialogBuilder = null
        }
        voice_notes_option.text = parameters.voiceNotesText
        images_option.text = parameters.imagesText
        videos_option.text = parameters.videosText
        audios_option.text = parameters.audiosText
        files_option.text = parameters.filesText
    }

    // Rows and texts are separate views: the row (for example images) takes the click, while the
    // matching option view (images_option) shows the text set in applyParameters.
    override fun bindListeners(parameters: CsgAutoDownloadParameters) {
        voice_notes.setOnClickListener { parameters.optionClickListener(AUTO_DOWNLOAD_VN) }
        images.setOnClickListener { parameters.optionClickListener(AUTO_DOWNLOAD_IMAGE) }
        videos.setOnClickListener { parameters.optionClickListener(AUTO_DOWNLOAD_VIDEO) }
        audios.setOnClickListener { parameters.optionClickListener(AUTO_DOWNLOAD_AUDIO) }
        files.setOnClickListener { parameters.optionClickListener(AUTO_DOWNLOAD_FILE) }
    }

}
