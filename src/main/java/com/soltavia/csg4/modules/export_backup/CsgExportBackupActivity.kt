package com.soltavia.csg4.modules.export_backup

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import java.io.FileOutputStream
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The export backup screen: what [CsgBackupContent] reads, encrypted with the password into a .scm
 * document that the user creates where they choose.
 */
class CsgExportBackupActivity : AppCompatActivity(), KoinComponent {

    private val fileOperations: CsgFileOperations by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csg_export_backup)
        findViewById<TextView>(R.id.export_backup_button).setOnClickListener {
            // Where the .scm goes is the export option the user takes in the document picker.
            startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, text(R.id.export_backup_file_name) + ".scm"),
                CsgExportBackupConstants.EXPORT_OPTION.ordinal)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != CsgExportBackupConstants.EXPORT_OPTION.ordinal || resultCode != RESULT_OK || uri == null) return
        try {
            // exportBackup writes the key block back at the start, so the document is opened as a file.
            (fileOperations.openOutputStream(uri) as FileOutputStream).use {
                (CsgProvider.instance.cryptoService() as CryptoServiceImpl).exportBackup(CsgBackupContent.read().inputStream(), it, text(R.id.export_backup_password))
            }
            finish()
        } catch (e: Exception) {
            findViewById<TextView>(R.id.export_backup_error).text = e.message
        }
    }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString()
}
