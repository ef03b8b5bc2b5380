/*
 * Keeps the chosen backup in the launching intent's FILE extra, so a uri given at launch and one
 * picked here are read the same way through the file getter. showFile shows the file's name and
 * enables the import button only when a uri is present. Import opens the uri, decrypts it with the
 * typed password through the crypto service and hands the plain bytes to CsgBackupContent.write;
 * any exception stays on screen as its message, and only success closes the screen.
 */
package com.soltavia.csg4.modules.import_backup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.export_backup.CsgBackupContent
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The import backup screen: a .scm file, given under FILE (one opened from a chat, through the
 * launcher) or chosen here, decrypted with the password and put back by [CsgBackupContent]. A
 * failure shows the message it comes with.
 */
class CsgImportBackupActivity : AppCompatActivity(), KoinComponent {

    private val fileOperations: CsgFileOperations by inject()
    /**
     * A getter, not a stored value, so it reads the extra anew after onActivityResult replaces it.
     */
    private val file get() = intent.getParcelableExtra<Uri>(CsgImportBackupConstants.FILE.name)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csg_import_backup)
        showFile()
        findViewById<TextView>(R.id.import_backup_choose).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                CsgImportBackupConstants.FILE.ordinal)
        }
        findViewById<TextView>(R.id.import_backup_button).setOnClickListener {
            try {
                val password = findViewById<EditText>(R.id.import_backup_password).text.toString()
                // use closes the input stream before write runs, so only the decrypted bytes
                // outlive it.
                CsgBackupContent.write(fileOperations.openInputStream(file!!).use {
                    (CsgProvider.instance.cryptoService() as CryptoServiceImpl).decryptBackup(it, password)
                })
                finish()
            } catch (e: Exception) {
                findViewById<TextView>(R.id.import_backup_error).text = e.message
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CsgImportBackupConstants.FILE.ordinal && resultCode == RESULT_OK) {
            // Writing the pick into the intent replaces any uri given at launch.
            intent.putExtra(CsgImportBackupConstants.FILE.name, data?.data)
            showFile()
        }
    }

    private fun showFile() {
        findViewById<TextView>(R.id.import_backup_file).text = file?.let { fileOperations.getDisplayName(it) }
        findViewById<TextView>(R.id.import_backup_button).isEnabled = file != null
    }
}
