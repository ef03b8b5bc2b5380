package com.soltavia.csg4.modules.import_backup

import androidx.appcompat.app.AppCompatActivity

/**
 * The import backup screen. Smallest form: so far the code only opens it (backup settings).
 */
class CsgImportBackupActivity : AppCompatActivity()
