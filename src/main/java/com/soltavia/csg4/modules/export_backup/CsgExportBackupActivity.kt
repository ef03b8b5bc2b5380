package com.soltavia.csg4.modules.export_backup

import androidx.appcompat.app.AppCompatActivity

/**
 * The export backup screen. Smallest form: so far the code only opens it (backup settings).
 */
class CsgExportBackupActivity : AppCompatActivity()
