/*
 * Backs the settings screen by filling a shared CsgSettingsParameters object from user details,
 * private storage and the setting service, then pushing every change to observers through
 * notifyObservers. Clicks arrive as listener lambdas stored on the parameters, and the presenter
 * answers by writing an intent, a dialog builder or a snackbar message back into the same object
 * for the view to act on. Parameters are loaded once at construction and reloaded on resume or
 * whenever a profile event fires. onDestroy must run to unregister the profile listener and cancel
 * pending reloads.
 */
package com.soltavia.csg4.modules.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.settings.my_profile.CsgMyProfileActivity
import com.soltavia.csg4.modules.settings.pinlock.configuration.CsgPinLockConfigurationActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.applock.CsgPinLock
import com.soltavia.csg4.services.setting.CsgSettingItem
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgApplicationUtils
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgSystemUtils
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

class CsgSettingsPresenter(private val context: Context) : CsgPresenter<CsgSettingsParameters>(), CoroutineScope, KoinComponent
{
    private val dispatchers : CsgDispatchers by inject()
    private val job = Job()
    // Pending reloads run on the main dispatcher under this job, so the job.cancel() in onDestroy
    // also drops any reload that has not run yet.
    override val coroutineContext: CoroutineContext = dispatchers.main + job

    private val pinLock : CsgPinLock by inject()
    override val parameters = CsgSettingsParameters()
    private val userDetails : CsgUserDetails by inject()

    // The Boolean from the profile event is ignored, so any event triggers a full reload.
    private val userDetailsListener : (Boolean) -> Unit = {
        onUserDetailsChanged()
    }

    init {
        // The load runs synchronously here, so the parameters are filled before any observer can
        // be added.
        loadParameters()
        (userDetails as UserDetailsImpl).profileEvents.addListener(userDetailsListener)
    }

    override fun onResume() {
        reloadParameters()
    }

    override fun onDestroy() {
        super.onDestroy()
        (userDetails as UserDetailsImpl).profileEvents.removeListener(userDetailsListener)

        job.cancel()
    }

    override fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the PIN screen is opened from onSettingItemClick, it carries the button id as its
        // request code, so this lookup maps the result back to that button. For example, a button
        // with id 5 starts the PIN screen with request code 5, and a RESULT_OK then opens that
        // button's own activity. If no item matches, or the result is not OK, nothing happens.
        val item = parameters.settingItemsList.find { item ->
            item.id == requestCode
        }

        if (item is CsgSettingItem.Button && resultCode == Activity.RESULT_OK) {
            parameters.intent = Intent(context, item.activityClass.java)
            parameters.notifyObservers()
        }
    }

    private fun onUserDetailsChanged() {
        reloadParameters()
    }

    private fun onConnectionClick() {
        userDetails.run {
            toggleSetting(CsgUserDetailsKey.OFFLINE_BY_USER)

            parameters.run {
                // The setting is read back after the toggle instead of negating connectionEnabled,
                // so the displayed state always follows the stored value.
                connectionEnabled = !userDetails.getSetting(CsgUserDetailsKey.OFFLINE_BY_USER)
                connectionText = getStatusText()

                notifyObservers()
            }
        }
    }

    private fun onSettingItemClick(button : CsgSettingItem.Button) {
        // The target opens directly unless the button requires a PIN and a PIN is actually set.
        if (!button.requiresPin || !pinLock.isPinSet()) {
            parameters.run {
                intent = Intent(context, button.activityClass.java)
                notifyObservers()
            }
        }
        else {
            val requestCode = button.id

            parameters.run {
                intent = Intent(context, CsgPinLockConfigurationActivity::class.java)
                // The action string and request code are both set before a single notify, so the
                // view sees them together.
                intent!!.action = 970.toString()
                this.requestCode = requestCode
                notifyObservers()
            }
        }
    }

    private fun onStoragePermissionResult(granted : Boolean) {
        if (granted) {
            // Clearing data and restarting happens only after the storage permissions are granted.
            // A denial just reports a message.
            CsgApplicationUtils.clearDataAndRestart()
            CsgApplicationUtils.restartApplication()
        }
        else {
            parameters.run {
                snackbarMessage = context.getString(R.string.permission_denied_storage)
                notifyObservers()
            }
        }
    }

    private fun getStatusText() : String {
        // This reads connectionEnabled, so callers must update that field first.
        return context.getString(if (parameters.connectionEnabled) R.string.status_online else R.string.status_offline)
    }

    private fun loadParameters() {
        // Every field, including all listeners, is reassigned on each call. A missing "about"
        // value becomes an empty status.
        parameters.run {
            settingItemsList = CsgProvider.instance.settingService().getSettingItems()
            imageUrl = PrivateStorage.getString(PrivateKey.USER_AVATAR_PATH)
            imageBytes = Utils.decodeBase64(PrivateStorage.getString(PrivateKey.USER_AVATAR_KEY_MATERIAL))
            name = userDetails.getFullName()

            email = userDetails.getValidEmail()
            status = PrivateStorage.getString(PrivateKey.USER_ABOUT) ?: ""

            fingerprint = Utils.formatFingerprint(userDetails.getFingerprint())
            version = String.format(context.getString(R.string.app_version), context.getString(R.string.app_name), CsgSystemUtils.appVersion)
            connectionEnabled = !userDetails.getSetting(CsgUserDetailsKey.OFFLINE_BY_USER)
            connectionText = getStatusText()

            profileClickListener = {
                parameters.intent = Intent(context, CsgMyProfileActivity::class.java)
                parameters.notifyObservers()
            }
            connectionClickListener = {
                onConnectionClick()
            }
            settingItemClickListener = { settingItem ->
                onSettingItemClick(settingItem)
            }

            signOutClickListener = {
                val options = arrayOf(context.getString(R.string.sign_out_only), context.getString(R.string.sign_out_clear_data))
                parameters.dialogBuilder = CsgDialogUtils.createRadioButtonDialogBuilder(context, R.string.sign_out, options, 0, { which ->
                    if (which == 0) {
                        CsgApplicationUtils.signOutAndRestart()
                    }
                    if (which == 1) {
                        parameters.dialogBuilder = CsgDialogUtils.createConfirmationDialog(context, R.string.sign_out_clear_data, R.string.clear_data_description, {
                            CsgProvider.instance.permissionService().requestPermissions(Consumer<Boolean> { result -> onStoragePermissionResult(result) }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        })
                        parameters.notifyObservers()
                    }
                })
                parameters.notifyObservers()
            }
        }
    }

    private fun reloadParameters() {
        // Every field is set before the single notify, so observers never see a half-reloaded
        // state.
        launch {
            loadParameters()

            parameters.notifyObservers()
        }
    }
}
