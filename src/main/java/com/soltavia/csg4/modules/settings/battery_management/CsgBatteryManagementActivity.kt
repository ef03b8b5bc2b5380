/*
 * Shows the battery management options and launches intents or dialogs that the presenter requests
 * through the shared parameters. Three option rows are shown or hidden from flags, and taps on
 * seven rows and the toolbar info item run callbacks in the parameters. Each pending intent and
 * dialog builder is cleared after use, so a repeated applyParameters call neither relaunches nor
 * shows it twice.
 */
package com.soltavia.csg4.modules.settings.battery_management

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import kotlinx.android.synthetic.main.csg_battery_settings.*

class CsgBatteryManagementActivity : CsgActivity<CsgBatteryManagementParameters>() {

    override fun applyParameters(parameters: CsgBatteryManagementParameters) {
        // Launch a pending intent once, for a result when a request code is set.
        parameters.intent?.let {
            // As in the intent branch of the backup screen, the let block yields Unit, so
            // startActivity runs only when no request code is set.
            parameters.requestCode?.let { code -> startActivityForResult(it, code); parameters.requestCode = null }
                ?: startActivity(it)
            parameters.intent = null
        }
        parameters.dialogBuilder?.let { it.create().show(); parameters.dialogBuilder = null }
        // The flags are read again on every call, and hidden rows use GONE so they also give up
        // their layout space.
        battery_optimization.visibility =
            if (parameters.optimizationVisible) View.VISIBLE else View.GONE
        battery_unmonitored.visibility =
            if (parameters.unmonitoredVisible) View.VISIBLE else View.GONE
        battery_sleep.visibility = if (parameters.sleepVisible) View.VISIBLE else View.GONE
    }

    override fun createPresenter(): CsgPresenter<CsgBatteryManagementParameters> =
        CsgBatteryManagementPresenter(this)

    override fun getToolbar(): Toolbar = csg_basic_toolbar

    override fun setupToolbar() {
        csg_basic_toolbar.title = getString(R.string.battery_management)
        csg_basic_toolbar.setNavigationIcon(R.drawable.ic_csg_back_arrow)
        csg_basic_toolbar.setNavigationOnClickListener { finish() }
        // The action_info item must come from this menu before bindListeners runs, because
        // findItem's result is used there without a null check.
        csg_basic_toolbar.inflateMenu(R.menu.csg_battery_management_menu)
    }

    override fun bindListeners(parameters: CsgBatteryManagementParameters) {
        battery_optimization.setOnClickListener { parameters.optimizationClickListener() }
        battery_wifi.setOnClickListener { parameters.wifiClickListener() }
        battery_background.setOnClickListener { parameters.backgroundClickListener() }
        battery_unrestricted.setOnClickListener { parameters.unrestrictedClickListener() }
        battery_power.setOnClickListener { parameters.powerClickListener() }
        battery_unmonitored.setOnClickListener { parameters.unmonitoredClickListener() }
        battery_sleep.setOnClickListener { parameters.sleepClickListener() }
        csg_basic_toolbar.menu.findItem(R.id.action_info).setOnMenuItemClickListener {
            // Returning true marks the menu click as handled.
            parameters.infoClickListener(); true
        }
    }

    override fun getLayoutId(): Int = R.layout.csg_battery_settings
}
