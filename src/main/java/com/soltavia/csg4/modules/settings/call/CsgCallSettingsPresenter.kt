/*
 * Builds the call-settings state from stored user settings and supplies the screen's actions. The
 * init block reads the bluetooth and call-stats flags and echo availability. It also installs the
 * tap callbacks that later change the parameters and publish them through notifyObservers.
 * Dependencies come from Koin through the getKoin override, and the ringtone picker's result is
 * written back to userDetails.
 */
package com.soltavia.csg4.modules.settings.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.utils.CsgDialogUtils
import com.prireto.sc3.bluetooth.BluetoothService
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgCallSettingsPresenter(private val context: Context) : CsgPresenter<CsgCallSettingsParameters>(), KoinComponent {

    override val parameters: CsgCallSettingsParameters = CsgCallSettingsParameters()

    /**
     * The by inject() delegates below resolve from the container this returns.
     */
    override fun getKoin(): Koin = ArchiverUtils.getGlobalKoin()

    /**
     * Public so the activity can toggle the call-stats setting itself.
     */
    val userDetails: CsgUserDetails by inject()
    private val bluetoothService: BluetoothService by inject()

    override fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }

    /**
     * This runs after parameters and both injected properties are declared, so it can read and
     * assign them.
     */
    init {
        with(parameters) {
            bluetoothEnabled = userDetails.getSetting(CsgUserDetailsKey.BLUETOOTH)
            callStatsEnabled = userDetails.getSetting(CsgUserDetailsKey.CALL_STATS)
            echoVisible = Utils.isEchoSettingAvailable()
            // The first notifyObservers shows the dialog; confirming sets the sound-settings
            // intent and notifies again so the activity starts it.
            echoClickListener = {
                dialogBuilder = CsgDialogUtils.createConfirmationDialog(
                        context,
                        R.string.echo_title,
                        context.getString(R.string.echo_dialog)
                ) {
                    intent = Intent(Settings.ACTION_SOUND_SETTINGS)
                    notifyObservers()
                }
                notifyObservers()
            }
            bluetoothClickListener = { onBluetoothClick() }
        }
    }

    // Stores the ringtone picked in the ringtone picker (request code 900)
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var ringtoneUri: Uri?
        if (resultCode == Activity.RESULT_OK && requestCode == 900) {
            ringtoneUri = intent?.extras?.getParcelable(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            // A null picked URI, which the picker returns when silent is chosen, is stored as an
            // empty string.
            userDetails.setRingtone(true, ringtoneUri?.toString() ?: "")
        }
    }

    private fun onBluetoothClick() {
        userDetails.toggleSetting(CsgUserDetailsKey.BLUETOOTH)
        // The refresh follows the toggle, so the service sees the new stored value; the flag is
        // then read back for the switch.
        bluetoothService.refresh()
        parameters.bluetoothEnabled = userDetails.getSetting(CsgUserDetailsKey.BLUETOOTH)
        parameters.notifyObservers()
    }
}
