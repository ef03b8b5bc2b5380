/*
 * Shows the backup settings screen, where taps on the import and export cards run callbacks held
 * in the parameters object. When the presenter stores an intent and notifies observers,
 * applyParameters starts it. It starts it for a result when a request code is set, then clears
 * both fields so a later refresh does not launch it again.
 */
package com.soltavia.csg4.modules.settings.backup

import androidx.appcompat.widget.Toolbar
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import kotlinx.android.synthetic.main.csg_backup_settings.*

class CsgBackupSettingsActivity : CsgActivity<CsgBackupSettingsParameters>() {

    override fun createPresenter(): CsgPresenter<CsgBackupSettingsParameters> =
        CsgBackupSettingsPresenter(this)

    override fun getToolbar(): Toolbar = csg_basic_toolbar

    override fun setupToolbar() {
        csg_basic_toolbar.title = getString(R.string.backup)
        csg_basic_toolbar.setNavigationIcon(R.drawable.ic_csg_back_arrow)
        csg_basic_toolbar.setNavigationOnClickListener { finish() }
    }

    override fun applyParameters(parameters: CsgBackupSettingsParameters) {
        // Launch a pending intent once, for a result when a request code is set.
        parameters.intent?.let {
            // The let block ends in an assignment, so it yields Unit rather than null, and
            // startActivity runs only when requestCode is null.
            parameters.requestCode?.let { code -> startActivityForResult(it, code); parameters.requestCode = null }
                ?: startActivity(it)
            parameters.intent = null
        }
    }

    override fun bindListeners(parameters: CsgBackupSettingsParameters) {
        import_card.setOnClickListener { parameters.importClickListener() }
        export_card.setOnClickListener { parameters.exportClickListener() }
    }

    override fun getLayoutId(): Int = R.layout.csg_backup_settings
}
