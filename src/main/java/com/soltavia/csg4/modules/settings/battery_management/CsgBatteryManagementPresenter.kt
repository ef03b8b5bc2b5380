/*
 * Drives a battery-management settings screen by filling a shared parameters object with row
 * visibility flags and click callbacks, then pushing each change to observers through
 * notifyObservers. Visibility is fixed once at construction: the optimization row follows a
 * CsgUtils check, and the unmonitored and sleep rows show only on Samsung devices. Most row clicks
 * go through onSettingClick, which first publishes a confirmation dialog and publishes the
 * settings Intent only after the user confirms. The optimization click publishes its Intent
 * directly, and the info click publishes a plain informational dialog.
 */
package com.soltavia.csg4.modules.settings.battery_management

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.utils.Utils

class CsgBatteryManagementPresenter(
    val context: Context
) : CsgPresenter<CsgBatteryManagementParameters>() {

    override val parameters : CsgBatteryManagementParameters

    /**
     * Read once in init and reused by onPowerClick, so the device check is not repeated on each
     * click.
     */
    private val isSamsung: Boolean

    init {
        // Must be assigned before the flag and listener writes below, which all go through this
        // object.
        parameters = CsgBatteryManagementParameters()
        //samsung detection
        isSamsung = Utils.isSamsungDevice()
        //setting visibility
        parameters.optimizationVisible = CsgUtils.shouldShowBatteryOptimization(context)
        parameters.unmonitoredVisible = isSamsung
        parameters.sleepVisible = isSamsung
        //set clicks
        parameters.optimizationClickListener = ::onOptimizationClick
        parameters.wifiClickListener         = ::onWifiClick
        parameters.backgroundClickListener   = ::onBackgroundClick
        parameters.unmonitoredClickListener  = ::onUnmonitoredClick
        parameters.powerClickListener        = ::onPowerClick
        parameters.unrestrictedClickListener = ::onUnrestrictedClick
        parameters.sleepClickListener        = ::onSleepClick

        parameters.infoClickListener        = ::onInfoClick
    }
    // interface functions
    override fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }

    private fun onBackgroundClick() {
        // The package URI built from context.packageName targets this app's own details page, and
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-Activity context.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        onSettingClick(
            R.string.battery_background,
            context.getString(R.string.battery_background_dialog),
            intent
        )
    }

    /**
     * Unlike the other rows, no confirmation dialog is shown; the intent is published at once.
     */
    private fun onOptimizationClick() {
        val intent = Intent()
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.parse("package:" + context.packageName)
        parameters.intent = intent
        parameters.notifyObservers()
    }

    private fun onPowerClick() {
        // On Samsung the user is sent to the top-level settings with Samsung-specific wording;
        // elsewhere straight to battery saver settings.
        val message: String = context.getString(
            if (isSamsung) R.string.battery_power_samsung else R.string.battery_power_dialog
        )
        val action = if (isSamsung) Settings.ACTION_SETTINGS else Settings.ACTION_BATTERY_SAVER_SETTINGS
        onSettingClick(R.string.battery_power, message, Intent(action))
    }

    private fun onInfoClick() {
        parameters.dialogBuilder =  CsgDialogUtils.createDialog(
            context,
            R.string.battery_management,
            R.string.battery_info)
        parameters.notifyObservers()
    }

    private fun onSleepClick() {
        val intent = Intent(Settings.ACTION_SETTINGS)
        // The dialog text is formatted with the app name as its argument.
        val message = context.getString(
            R.string.battery_sleep_dialog,
            context.getString(R.string.app_name)
        )
        onSettingClick(R.string.battery_sleep, message, intent)
    }

    private fun onUnmonitoredClick() {
        val intent = Intent(Settings.ACTION_SETTINGS)
        val message = context.getString(
            R.string.battery_unmonitored_dialog,
            context.getString(R.string.app_name)
        )
        onSettingClick(R.string.battery_unmonitored, message, intent)
    }

    private fun onUnrestrictedClick() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        onSettingClick(
            R.string.battery_unrestricted,
            context.getString(R.string.battery_unrestricted_dialog),
            intent
        )
    }

    private fun onWifiClick() {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        onSettingClick(
            R.string.battery_wifi,
            context.getString(R.string.battery_wifi_dialog),
            intent
        )
    }

    /**
     * Shared path for rows that need confirmation: the title and message become a confirmation
     * dialog, and the intent is held until the user accepts.
     */
    private fun onSettingClick(titleId: Int, message: String, intent: Intent) {
        parameters.dialogBuilder =
            CsgDialogUtils.createConfirmationDialog(
                context,
                titleId,
                message
            ) {
                // Runs only on confirmation, so declining publishes no intent; this second
                // notification carries the intent.
                parameters.intent = intent
                parameters.notifyObservers()
            }
        // This first notification carries only the dialog.
        parameters.notifyObservers()
    }
}
