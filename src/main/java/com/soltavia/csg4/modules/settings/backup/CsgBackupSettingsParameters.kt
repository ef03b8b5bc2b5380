/*
 * Holds the import and export tap callbacks, which must be assigned before either card is tapped,
 * or the lateinit read throws.
 */
package com.soltavia.csg4.modules.settings.backup

import com.soltavia.csg4.modules.base.CsgParameters

class CsgBackupSettingsParameters : CsgParameters<CsgBackupSettingsParameters>() {

    lateinit var importClickListener: () -> Unit
    lateinit var exportClickListener: () -> Unit
}
