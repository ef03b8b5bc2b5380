package com.soltavia.csg4.modules.settings.backup

import android.content.Intent
import android.content.Context
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.export_backup.CsgExportBackupActivity
import com.soltavia.csg4.modules.import_backup.CsgImportBackupActivity

class CsgBackupSettingsPresenter(val context: Context) : CsgPresenter<CsgBackupSettingsParameters>() {

    val backupParameters = CsgBackupSettingsParameters()
    override val parameters = backupParameters

    /**
     * Clicks only set the intent and notify observers, and the activity then launches it and
     * clears it.
     */
    init {
        backupParameters.importClickListener = {
            backupParameters.intent = Intent(context, CsgImportBackupActivity::class.java)
            backupParameters.notifyObservers()
        }
        backupParameters.exportClickListener = {
            backupParameters.intent = Intent(context, CsgExportBackupActivity::class.java)
            backupParameters.notifyObservers()
        }
    }

    /**
     * Observers attach to the same parameters object that getParameters returns.
     */
    override fun addObserver(observer: CsgObserver) = backupParameters.addObserver(observer)
}
