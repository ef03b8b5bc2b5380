/*
 * Renders the call settings screen from a CsgCallSettingsParameters object and passes user taps
 * back as actions. Each time applyParameters runs, it acts on the one-shot fields (intent,
 * dialogBuilder, toastMessage) and clears each one so a later apply does not repeat it. It then
 * mirrors the switch states and the echo card's visibility. Bluetooth and echo taps call lambdas
 * that the presenter installs, while the call-stats toggle works directly on the presenter's
 * userDetails and parameters.
 */
package com.soltavia.csg4.modules.settings.call

import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import kotlinx.android.synthetic.main.csg_call_settings.*

class CsgCallSettingsActivity : CsgActivity<CsgCallSettingsParameters>() {

    override fun applyParameters(params: CsgCallSettingsParameters) {
        params.apply {
            // With a request code set, the intent is launched for a result and the code is
            // cleared; without one, it is started as a plain activity.
            intent?.also { pendingIntent ->
                val code = requestCode
                if (code != null) {
                    startActivityForResult(pendingIntent, code)
                    requestCode = null
                } else {
                    startActivity(pendingIntent)
                }
                // Clearing the intent makes the launch one-shot; otherwise the next apply would
                // start the same activity again.
                this.intent = null
            }
            dialogBuilder?.run {
                create().show()
                // this@apply points at the parameters' dialogBuilder, not at a member of the
                // builder that is run's receiver.
                this@apply.dialogBuilder = null
            }
            toastMessage?.let {
                Toast.makeText(this@CsgCallSettingsActivity, it, toastDuration).show()
                toastMessage = null
            }
            // Switch states and echo visibility are restored from the stored flags on every apply,
            // not only once.
            call_stats_switch.setValueSilently(callStatsEnabled)
            bluetooth_switch.setValueSilently(bluetoothEnabled)
            echo_card.visibility = if (echoVisible) View.VISIBLE else View.GONE
        }
    }

    override fun createPresenter(): CsgPresenter<CsgCallSettingsParameters> = CsgCallSettingsPresenter(this)

    // The cast succeeds only while presenter holds a CsgCallSettingsPresenter, such as the one
    // createPresenter builds.
    private val callPresenter: CsgCallSettingsPresenter
        get() = presenter as CsgCallSettingsPresenter

    override fun getToolbar(): Toolbar? {
        return csg_basic_toolbar
    }

    override fun setupToolbar() {
        csg_basic_toolbar.title = getString(R.string.calls)
        csg_basic_toolbar.setNavigationIcon(R.drawable.ic_csg_back_arrow)
        csg_basic_toolbar.setNavigationOnClickListener { finish() }
    }

    override fun bindListeners(params: CsgCallSettingsParameters) {
        echo_card.setOnClickListener { params.echoClickListener() }
        bluetooth_switch.setListener { params.bluetoothClickListener() }

        // After toggling, the stored value is read back instead of negating the local flag, so the
        // switch matches what userDetails actually holds.
        call_stats_switch.setListener {
            callPresenter.userDetails.toggleSetting(CsgUserDetailsKey.CALL_STATS)
            callPresenter.parameters.callStatsEnabled =
                callPresenter.userDetails
                    .getSetting(CsgUserDetailsKey.CALL_STATS)
            callPresenter.parameters.notifyObservers()
        }
    }

    override fun getLayoutId() = R.layout.csg_call_settings
}
