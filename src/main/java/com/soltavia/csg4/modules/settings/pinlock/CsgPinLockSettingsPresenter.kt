package com.soltavia.csg4.modules.settings.pinlock

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.settings.pinlock.configuration.CsgPinLockConfigurationActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.applock.CsgPinLockTimeoutOptions
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgDialogUtils

import java.util.ArrayList

class CsgPinLockSettingsPresenter(private val context: Context) : CsgPresenter() {
    private val parameters = CsgPinLockSettingsParameters()
    private val userDetails: CsgUserDetails = CsgProvider.instance.userDetails()

    override fun getParameters(): CsgParameters {
        return parameters
    }

    init {
        refreshPinLockState()

        // With enforcement on and the lock already enabled, a dialog replaces disabling. If
        // enforced but not yet enabled, the tap falls through to configuration so a PIN can still
        // be set.
        parameters.pinLockClickListener = {
            if (userDetails.isPinCodeScreenLockEnforced && CsgProvider.instance.pinLock().isEnabled()) {
                parameters.dialogBuilder = CsgDialogUtils.createDialog(
                        context,
                        R.string.mandatory_pin,
                        R.string.mandatory_pin_description
                )
                parameters.setChanged()
            } else if (parameters.pinLockEnabled) {
                // The state is re-read from the pin lock after disabling rather than flipped
                // locally, so the label and flags always match what the lock reports.
                CsgProvider.instance.pinLock().disable()
                refreshPinLockState()

                parameters.setChanged()
            } else {
                startPinLockConfiguration()
            }
        }
        parameters.changePinLockClickListener = {
            startPinLockConfiguration()
        }
        parameters.timeoutPinLockClickListener = {
            onTimeoutCardClick()
        }
        parameters.pinLockForCallsClickListener = {
            userDetails.toggleSetting(CsgUserDetailsKey.PIN_LOCK_CALL)
            parameters.pinLockForCalls = userDetails.getSetting(CsgUserDetailsKey.PIN_LOCK_CALL)
            parameters.setChanged()
        }
        parameters.biometricUnlockClickListener = {
            onBiometricClick()
        }

        // status 12 means biometric unlock is not supported
        parameters.biometricAvailable = CsgProvider.instance.pinLock().getBiometricStatus() != 12

        parameters.biometricUnlock = PrivateStorage.getBoolean(PrivateKey.BIOMETRIC_ENBALED)

        parameters.pinLockKillClickListener = {
            if (parameters.pinLockKill) {
                // The stored kill code and flag are cleared first; the displayed flag is then
                // re-read from user details rather than set to false directly.
                PrivateStorage.setString(PrivateKey.PIN_LOCK_KILL_CODE, null)
                PrivateStorage.setBoolean(PrivateKey.PIN_LOCK_KILL, false)
                parameters.pinLockKill =
                        userDetails.getSetting(CsgUserDetailsKey.PIN_LOCK_KILL)
                parameters.setChanged()
            } else {
                // Runs only when the warning dialog's Yes button is pressed; the request code lets
                // onActivityResult tell this flow from the plain PIN flow.
                val onSubmit = {
                    parameters.intent = Intent(context, CsgPinLockConfigurationActivity::class.java)
                    parameters.intent!!.action = ACTION_KILL_CONFIRMATION_PIN.toString()
                    parameters.requestCode = ACTION_KILL_CONFIRMATION_PIN
                    parameters.setChanged()
                }

                val builder = CsgDialogUtils.getDialogBuilder(context)
                builder.setTitle(R.string.pin_kill)
                builder.setMessage(R.string.pin_kill_dialog)
                builder.setIcon(R.drawable.attachment_warning)
                builder.setCancelable(true)
                builder.setPositiveButton(R.string.dialog_message_yes,
                        DialogInterface.OnClickListener { _, _ -> onSubmit() }
                )
                builder.setNegativeButton(R.string.dialog_message_no, null)
                parameters.dialogBuilder = builder
                parameters.setChanged()
            }
        }

    }

    override fun registerObserver(observer: CsgObserver) {
        parameters.registerObserver(observer)
    }

    fun startPinLockConfiguration() {
        parameters.intent = Intent(context, CsgPinLockConfigurationActivity::class.java)
        parameters.intent!!.action = ACTION_PIN_CONFIRMATION.toString()
        parameters.requestCode = ACTION_PIN_CONFIRMATION
        parameters.setChanged()
    }

    fun refreshPinLockState() {
        parameters.pinLockEnabled = CsgProvider.instance.pinLock().isEnabled()
        // The label names the action a tap will perform, so it is the opposite of the current
        // state.
        parameters.pinLockText = context.getString(if (parameters.pinLockEnabled) R.string.disable_pin else R.string.enable_pin)
        parameters.pinLockTimeoutText = getTimeoutDescription()
        parameters.pinLockForCalls =
                userDetails.getSetting(CsgUserDetailsKey.PIN_LOCK_CALL)
        parameters.pinLockKill =
                userDetails.getSetting(CsgUserDetailsKey.PIN_LOCK_KILL)
    }

    fun getTimeoutDescription(): String {
        val currentTimeout = CsgPinLockTimeoutOptions.fromValue(userDetails.getPinLockTimeout())
                ?: CsgPinLockTimeoutOptions.defaultOption()
        return context.getString(currentTimeout.desc)
    }

    fun onBiometricClick() {
        // Biometric unlock cannot be toggled while a kill code is set.
        if (PrivateStorage.getBoolean(PrivateKey.PIN_LOCK_KILL)) {
            parameters.dialogBuilder = CsgDialogUtils.createDialog(
                    context,
                    R.string.biometric_unlock, R.string.biometric_not_available_kill_code
            )
            parameters.setChanged()
            return
        }

        // toggle is the requested new state, so the enrollment check below applies only when
        // turning biometrics on; turning them off is never blocked.
        val toggle = !PrivateStorage.getBoolean(PrivateKey.BIOMETRIC_ENBALED)
        // status 11 means no biometric is enrolled yet
        if (toggle && CsgProvider.instance.pinLock().getBiometricStatus() == 11) {
            parameters.dialogBuilder = CsgDialogUtils.createDialog(
                    context, R.string.biometric_unlock,
                    R.string.biometric_dialog_text
            )
            parameters.dialogBuilder!!.setPositiveButton(R.string.dialog_message_open_settings,
                    DialogInterface.OnClickListener { _, _ ->
                        parameters.intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                        parameters.setChanged()
                    })
            parameters.dialogBuilder!!.setNegativeButton(R.string.cancel,
                    DialogInterface.OnClickListener { _, _ -> })
            parameters.setChanged()

            return
        }

        // Persisted before the shown flag changes, so a re-read in onActivityResult returns the
        // same value.
        PrivateStorage.setBoolean(PrivateKey.BIOMETRIC_ENBALED, toggle)
        parameters.biometricUnlock = toggle
        parameters.setChanged()
    }

    fun onTimeoutCardClick() {
        val values = CsgPinLockTimeoutOptions.values()
        val nameList = ArrayList<String>(values.size)
        for (timeout in values) {
            nameList.add(context.getString(timeout.desc))
        }

        // A stored timeout that matches no option falls back to the default, for both the
        // preselection and the description.
        val currentTimeout = CsgPinLockTimeoutOptions.fromValue(userDetails.getPinLockTimeout())
                ?: CsgPinLockTimeoutOptions.defaultOption()
        // nameList is built from values() in the same order, so this index is the matching row.
        val selectedIndex = CsgPinLockTimeoutOptions.values().indexOf(currentTimeout)

        parameters.dialogBuilder = CsgDialogUtils.createRadioButtonDialogBuilder(
                context, R.string.pin_lock_timeout,
                nameList.toTypedArray(), selectedIndex
        ) { which: Int ->
            val timeout = CsgPinLockTimeoutOptions.values()[which].time

            userDetails.getPrivateStorage().setFloat(PrivateKey.PIN_LOCK_TIMEOUT, timeout.toFloat())
            parameters.pinLockTimeoutText = getTimeoutDescription()
            parameters.setChanged()
        }
        // Publishes the dialog; the callback above notifies again only after a choice is made.
        parameters.setChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int) {
        // The PIN flow refreshes whatever the result code, because a cancelled configuration still
        // leaves a state to show. The kill flow updates only on RESULT_OK.
        if (requestCode == ACTION_PIN_CONFIRMATION) {
            refreshPinLockState()
            parameters.setChanged()
        } else if (requestCode == ACTION_KILL_CONFIRMATION_PIN &&
                resultCode == Activity.RESULT_OK
        ) {
            parameters.pinLockKill = userDetails.getSetting(CsgUserDetailsKey.PIN_LOCK_KILL)
            parameters.biometricUnlock = PrivateStorage.getBoolean(PrivateKey.BIOMETRIC_ENBALED)
            parameters.setChanged()
        }
    }

    companion object {
        /**
         * These must differ, since each also serves as the intent action string and as the key
         * onActivityResult uses to tell the flows apart.
         */
        private val ACTION_PIN_CONFIRMATION = 960
        private val ACTION_KILL_CONFIRMATION_PIN = 980
    }
}
