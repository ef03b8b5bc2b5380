/*
 * If RECORD_AUDIO is already granted, onCreate goes straight to openHome without setting a layout;
 * otherwise the allow button requests it with REQUEST_MIC. openHome starts CsgStartupActivity with
 * CLEAR_TASK and NEW_TASK, which together empty the current task so Back cannot return to the
 * sign-in screens, and then finishes this activity.
 */
package com.soltavia.csg4.modules.sign_in.mic_permission

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.splash.CsgStartupActivity

/**
 * After sign-in: asks for the microphone (calls need it), then opens the home tabs whatever the
 * answer.
 */
class CsgMicPermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            openHome()
            return
        }
        setContentView(R.layout.csg_mic_permission)
        findViewById<Button>(R.id.mic_permission_allow).setOnClickListener {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grants and denials both arrive with this code, and grantResults is not read, so either
        // answer leads home.
        if (requestCode == REQUEST_MIC) {
            openHome()
        }
    }

    private fun openHome() {
        startActivity(Intent(this, CsgStartupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    companion object {
        private const val REQUEST_MIC = 1
    }
}
