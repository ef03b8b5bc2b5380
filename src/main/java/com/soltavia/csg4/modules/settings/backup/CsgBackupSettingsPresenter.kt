/*
 * Creates the backup settings parameters and assigns both tap callbacks in init, so they are set
 * as soon as the presenter exists. Each callback stores an intent for the import or export backup
 * screen and notifies observers, so the activity launches it. addObserver passes observers
 * straight to these parameters.
 */
package com.soltavia.csg4.modules.settings.backup

import android.content.Intent
import android.content.Context
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.export_backup.CsgExportBackupActivity
import com.soltavia.csg4.modules.import_backup.CsgImportBackupActivity

class CsgBackupSettingsPresenter(val context: Context) : CsgPresenter<CsgBackupSettingsParameters>() {

    override val parameters = CsgBackupSettingsParameters()

    init {
        parameters.importClickListener = {
            parameters.intent = Intent(context, CsgImportBackupActivity::class.java)
            parameters.notifyObservers()
        }
        parameters.exportClickListener = {
            parameters.intent = Intent(context, CsgExportBackupActivity::class.java)
            parameters.notifyObservers()
        }
    }

    override fun addObserver(observer: CsgObserver) = parameters.addObserver(observer)
}
