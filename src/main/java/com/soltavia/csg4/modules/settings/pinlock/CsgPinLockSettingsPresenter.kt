/*
 * Runs the PIN-lock settings screen by filling a shared parameters object with the current lock
 * state, labels and click handlers. Observers are told to refresh through notifyObservers. Click
 * handlers do not start activities or show dialogs themselves. Instead they place an Intent with a
 * request code, or a dialog builder, on parameters, notify observers, and leave the observer to
 * act on it. Results from the configuration activity come back through onActivityResult, where the
 * request code decides which state to reload. State is read from both the user details service and
 * PrivateStorage.
 */
package com.soltavia.csg4.modules.settings.pinlock

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import androidx.biometric.BiometricManager

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgObserver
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

/**
 * The context is used for string lookup, intents and dialog builders, so it must outlive this
 * presenter's use.
 */
class CsgPinLockSettingsPresenter(private val context: Context) : CsgPresenter<CsgPinLockSettingsParameters>() {
    override val parameters = CsgPinLockSettingsParameters()
    private val userDetails: CsgUserDetails = CsgProvider.instance.userDetails()

    init {
        // Fills the enabled flag, labels and toggles from storage before the handlers are wired,
        // so parameters start out matching stored state.
        refreshPinLockState()

        // This is a three-way choice. If a PIN is enforced and already set, only an explanatory
        // dialog is shown and nothing changes. Otherwise an enabled lock is reset in place, and a
        // disabled one opens configuration.
        parameters.pinLockClickListener = {
            if (userDetails.isPinCodeScreenLockEnforced() && CsgProvider.instance.pinLock().isPinSet()) {
                parameters.dialogBuilder = CsgDialogUtils.createDialog(
                        context,
                        R.string.mandatory_pin,
                        R.string.mandatory_pin_description
                )
                parameters.notifyObservers()
            } else if (parameters.isPinLockEnabled) {
                CsgProvider.instance.pinLock().resetPinLock()
                // Re-reading after the reset makes isPinSet false, so the label switches to the
                // enable text.
                refreshPinLockState()

                parameters.notifyObservers()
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
            parameters.isPinLockForCalls = userDetails.getSetting(CsgUserDetailsKey.PIN_LOCK_CALL)
            parameters.notifyObservers()
        }
        parameters.biometricUnlockClickListener = {
            onBiometricClick()
        }

        // Only missing hardware hides biometrics; a device with nothing enrolled still counts as
        // available and is handled in onBiometricClick.
        parameters.biometricAvailable = CsgProvider.instance.pinLock().getBiometricAvailability() != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE

        parameters.isBiometricUnlock = PrivateStorage.getBoolean(PrivateKey.BIOMETRIC_ENBALED)

        // With kill enabled, a click clears the stored code and flag and re-reads the setting.
        // With it disabled, a confirmation dialog appears first, and only Yes sends the
        // configuration activity with the kill request.
        parameters.pinLockKillClickListener = {
            if (parameters.pinLockKill) {
                PrivateStorage.setString(PrivateKey.PIN_LOCK_KILL_CODE, null)
                PrivateStorage.setBoolean(PrivateKey.PIN_LOCK_KILL, false)
                parameters.pinLockKill =
                        userDetails.getSetting(CsgUserDetailsKey.PIN_LOCK_KILL)
                parameters.notifyObservers()
            } else {
                val onSubmit = {
                    parameters.intent = Intent(context, CsgPinLockConfigurationActivity::class.java)
                    parameters.intent!!.action = ACTION_KILL_CONFIRMATION_PIN.toString()
                    parameters.requestCode = ACTION_KILL_CONFIRMATION_PIN
                    parameters.notifyObservers()
                }

                val builder = CsgDialogUtils.getDialogBuilder(context)
                builder.setTitle(R.string.pin_kill)
                builder.setMessage(R.string.pin_kill_dialog)
                builder.setIcon(R.drawable.attachment_warning)
                builder.setCancelable(true)
                builder.setPositiveButton(R.string.dialog_message_yes,
                        DialogInterface.OnClickListener { _, _ -> onSubmit() }
                )
                // A null listener means No only dismisses the dialog.
                builder.setNegativeButton(R.string.dialog_message_no, null)
                parameters.dialogBuilder = builder
                parameters.notifyObservers()
            }
        }

    }

    override fun addObserver(observer: CsgObserver) {
        // Observers attach to parameters directly, so every notifyObservers call reaches them.
        parameters.addObserver(observer)
    }

    fun startPinLockConfiguration() {
        parameters.intent = Intent(context, CsgPinLockConfigurationActivity::class.java)
        // Setting both the action and the request code to ACTION_PIN_CONFIRMATION routes the
        // result back to the refresh branch of onActivityResult.
        parameters.intent!!.action = ACTION_PIN_CONFIRMATION.toString()
        parameters.requestCode = ACTION_PIN_CONFIRMATION
        parameters.notifyObservers()
    }

    fun refreshPinLockState() {
        parameters.isPinLockEnabled = CsgProvider.instance.pinLock().isPinSet()
        // The label names the action a click will take, for example "disable" while a PIN is set.
        parameters.pinLockText = context.getString(if (parameters.isPinLockEnabled) R.string.disable_pin else R.string.enable_pin)
        parameters.pinLockTimeoutText = getTimeoutDescription()
        parameters.isPinLockForCalls =
                userDetails.getSetting(CsgUserDetailsKey.PIN_LOCK_CALL)
        parameters.pinLockKill =
                userDetails.getSetting(CsgUserDetailsKey.PIN_LOCK_KILL)
    }

    fun getTimeoutDescription(): String {
        // A stored timeout that matches no option falls back to the default, so a description is
        // always returned.
        val currentTimeout = CsgPinLockTimeoutOptions.fromTime(userDetails.getPinLockTimeout())
                ?: CsgPinLockTimeoutOptions.getDefault()
        return context.getString(currentTimeout.desc)
    }

    fun onBiometricClick() {
        // While a kill code is active, the biometric toggle is refused with an explanatory dialog.
        if (PrivateStorage.getBoolean(PrivateKey.PIN_LOCK_KILL)) {
            parameters.dialogBuilder = CsgDialogUtils.createDialog(
                    context,
                    R.string.biometric_unlock, R.string.biometric_not_available_kill_code
            )
            parameters.notifyObservers()
            return
        }

        // toggle is the state being requested, the opposite of what is stored.
        val toggle = !PrivateStorage.getBoolean(PrivateKey.BIOMETRIC_ENBALED)
        // Only enabling is checked against enrollment; disabling always goes through.
        if (toggle && CsgProvider.instance.pinLock().getBiometricAvailability() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            parameters.dialogBuilder = CsgDialogUtils.createDialog(
                    context, R.string.biometric_unlock,
                    R.string.biometric_dialog_text
            )
            parameters.dialogBuilder!!.setPositiveButton(R.string.dialog_message_open_settings,
                    DialogInterface.OnClickListener { _, _ ->
                        parameters.intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                        parameters.notifyObservers()
                    })
            parameters.dialogBuilder!!.setNegativeButton(R.string.cancel,
                    DialogInterface.OnClickListener { _, _ -> })
            parameters.notifyObservers()

            return
        }

        PrivateStorage.setBoolean(PrivateKey.BIOMETRIC_ENBALED, toggle)
        parameters.isBiometricUnlock = toggle
        parameters.notifyObservers()
    }

    fun onTimeoutCardClick() {
        val values = CsgPinLockTimeoutOptions.values()
        val nameList = ArrayList<String>(values.size)
        for (timeout in values) {
            nameList.add(context.getString(timeout.desc))
        }

        val currentTimeout = CsgPinLockTimeoutOptions.fromTime(userDetails.getPinLockTimeout())
                ?: CsgPinLockTimeoutOptions.getDefault()
        // The index lines up with nameList because both come from values() in the same order.
        val selectedIndex = CsgPinLockTimeoutOptions.values().indexOf(currentTimeout)

        parameters.dialogBuilder = CsgDialogUtils.createRadioButtonDialogBuilder(
                context, R.string.pin_lock_timeout,
                nameList.toTypedArray(), selectedIndex
        ) { which: Int ->
            val timeout = CsgPinLockTimeoutOptions.values()[which].time

            CsgProvider.instance.pinLock().privateStorage.setFloat(PrivateKey.PIN_LOCK_TIMEOUT, timeout.toFloat())
            // The description is re-read from the user details after the write rather than taken
            // from the chosen option.
            parameters.pinLockTimeoutText = getTimeoutDescription()
            parameters.notifyObservers()
        }
        // This call shows the dialog; the one inside the callback updates the label after a choice
        // is made.
        parameters.notifyObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The PIN flow refreshes whatever the result code is, since the user may have cancelled.
        // The kill flow updates only on RESULT_OK.
        if (requestCode == ACTION_PIN_CONFIRMATION) {
            refreshPinLockState()
            parameters.notifyObservers()
        } else if (requestCode == ACTION_KILL_CONFIRMATION_PIN &&
                resultCode == Activity.RESULT_OK
        ) {
            parameters.pinLockKill = userDetails.getSetting(CsgUserDetailsKey.PIN_LOCK_KILL)
            // Biometric state is re-read too, as it may have changed during the kill-code setup.
            parameters.isBiometricUnlock = PrivateStorage.getBoolean(PrivateKey.BIOMETRIC_ENBALED)
            parameters.notifyObservers()
        }
    }

    companion object {
        /**
         * These two distinct request codes also serve as the action strings on the configuration
         * intent.
         */
        private val ACTION_PIN_CONFIRMATION = 960
        private val ACTION_KILL_CONFIRMATION_PIN = 980
    }
}
