/*
 * Shows the PIN lock settings screen and draws the state held in CsgPinLockSettingsParameters,
 * with CsgPinLockSettingsPresenter built around this activity. bindListeners sends each card and
 * switch tap to a lambda stored in the parameters, and applyParameters draws the state back onto
 * the views. The intent, snackbar, dialog and toast are one-shot items that are set to null once
 * shown, while switches, texts and card visibility are redrawn on every call.
 */
package com.soltavia.csg4.modules.settings.pinlock

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.soltavia.csg4.utils.CsgViewUtils
import com.soltavia.csg4.CsgSwitch
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils

class CsgPinLockSettingsActivity : CsgActivity<CsgPinLockSettingsParameters>() {

    public override fun createPresenter(): CsgPresenter<CsgPinLockSettingsParameters> {
        return CsgPinLockSettingsPresenter(this)
    }

    override fun getLayoutId(): Int {
        return com.cellcrypt.nextgen.R.layout.csg_pin_lock_settings
    }

    override fun getToolbar(): Toolbar {
        return findViewById(R.id.csg_basic_toolbar)
    }

    /**
     * The back arrow only calls finish, so it closes this screen without any other navigation.
     */
    override fun setupToolbar() {
        findViewById<Toolbar>(R.id.csg_basic_toolbar).title = getString(com.cellcrypt.nextgen.R.string.pin_lock)
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationIcon(R.drawable.lib_ic_white_arrow_back)
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * Each lambda is read from parameters only at tap time, so it must be set before the first
     * tap. The main switch uses the switch's own setListener, while the others use a plain click
     * listener.
     */
    override fun bindListeners(parameters: CsgPinLockSettingsParameters) {

        findViewById<CsgSwitch>(R.id.pin_lock_switch).setListener { parameters.pinLockClickListener() }
        findViewById<CardView>(R.id.pin_lock_timeout_card).setOnClickListener { parameters.timeoutPinLockClickListener() }
        findViewById<CardView>(R.id.pin_lock_change_card).setOnClickListener { parameters.changePinLockClickListener() }
        findViewById<CsgSwitch>(R.id.pin_lock_call_switch).setOnClickListener { parameters.pinLockForCallsClickListener() }
        findViewById<CsgSwitch>(R.id.biometric_unlock_switch).setOnClickListener { parameters.biometricUnlockClickListener() }
        findViewById<CsgSwitch>(R.id.pin_lock_kill_switch).setOnClickListener { parameters.pinLockKillClickListener() }
    }

    override fun applyParameters(parameters: CsgPinLockSettingsParameters) {
        // A pending intent launches once. With requestCode 7, it starts for a result and both
        // fields become null. With no requestCode, it starts plainly.
        parameters.intent?.apply {
            parameters.requestCode?.let {
                startActivityForResult(this, it)
                parameters.requestCode = null
            }
                ?: run {
                    startActivity(this)
                }
            parameters.intent = null
        }

        // Each message or dialog is cleared after it is shown, so a later call does not repeat it.
        parameters.snackbarMessage?.apply {
            ArchiverUtils.showSnackbar(findViewById<CoordinatorLayout>(R.id.security_layout), this)
            parameters.snackbarMessage = null
        }
        parameters.dialogBuilder?.apply {
            create().show()
            parameters.dialogBuilder = null
        }
        parameters.toastMessage?.apply {
            Toast.makeText(this@CsgPinLockSettingsActivity, this, parameters.toastDuration).show()
            parameters.toastMessage = null
        }
        // These lines run on every call, whether or not a one-shot item was shown.
        findViewById<CsgSwitch>(R.id.pin_lock_call_switch).setValueSilently(parameters.isPinLockForCalls)
        findViewById<CsgSwitch>(R.id.pin_lock_kill_switch).setValueSilently(parameters.pinLockKill)
        findViewById<CsgSwitch>(R.id.pin_lock_switch).setValueSilently(parameters.isPinLockEnabled)
        findViewById<CsgSwitch>(R.id.biometric_unlock_switch).setValueSilently(parameters.isBiometricUnlock)
        findViewById<TextView>(R.id.pin_lock_description).text = parameters.pinLockText
        findViewById<TextView>(R.id.pin_lock_timeout_description).text = parameters.pinLockTimeoutText
        // The cards show only while PIN lock is on. The biometric card also needs
        // biometricAvailable, so enabled with unavailable hides it.
        findViewById<CardView>(R.id.pin_lock_timeout_card).visibility = CsgViewUtils.visibleOrGone(parameters.isPinLockEnabled)
        findViewById<CardView>(R.id.pin_lock_change_card).visibility = CsgViewUtils.visibleOrGone(parameters.isPinLockEnabled)
        findViewById<CardView>(R.id.pin_lock_call_card).visibility = CsgViewUtils.visibleOrGone(parameters.isPinLockEnabled)
        findViewById<CardView>(R.id.pin_lock_biometric_card).visibility = CsgViewUtils.visibleOrGone(parameters.isPinLockEnabled && parameters.biometricAvailable)
        findViewById<CardView>(R.id.pin_lock_kill_card).visibility = CsgViewUtils.visibleOrGone(parameters.isPinLockEnabled)
    }
}
