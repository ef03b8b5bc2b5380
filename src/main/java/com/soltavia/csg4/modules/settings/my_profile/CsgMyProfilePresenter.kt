/*
 * Shows the current user's profile (avatar, name, aliases, status and fingerprint) and handles
 * edits to it. Values are read from PrivateStorage and the user details service into one shared
 * parameters object, and observers are told whenever it changes. Click handlers set exactly one of
 * snackbarMessage, dialogBuilder, toastMessage or intent before notifying, so the view acts on
 * whichever field was just set. Reloads run as coroutines on the main dispatcher under a job owned
 * by the presenter, and onDestroy must be called to detach the profile listener and cancel that
 * job.
 */
package com.soltavia.csg4.modules.settings.my_profile

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgDialogUtils
import com.prireto.sc3.activities.ProfilePictureActivity
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgMyProfilePresenter(private val context: Context) : CsgPresenter<CsgMyProfileParameters>(), CoroutineScope, KoinComponent {

    private val dispatchers by inject<CsgDispatchers>()
    private val job = Job()
    /**
     * Combining the main dispatcher with this job means every launched reload runs on the main
     * thread and stops when the job is cancelled.
     */
    override val coroutineContext = dispatchers.main + job

    override fun getKoin() = ArchiverUtils.getGlobalKoin()

    override val parameters = CsgMyProfileParameters()

    private val userDetails = CsgProvider.instance.userDetails()

    /**
     * The Boolean argument is ignored, so any profile event triggers a full reload.
     */
    private val userDetailsListener: (Boolean) -> Unit = {
        reloadParameters()
    }

    init {
        // Loading happens synchronously here, so parameters are filled before any observer is
        // added. The cast fails with ClassCastException if userDetails is any other
        // implementation.
        loadParameters()
        (userDetails as UserDetailsImpl).profileEvents.addListener(userDetailsListener)
    }

    override fun onResume() {
        reloadParameters()
    }

    /**
     * Each call rebuilds every click listener as well as the displayed values, so the listeners
     * always capture the latest parameters.
     */
    private fun loadParameters() {
        parameters.imageUrl = PrivateStorage.getString(PrivateKey.USER_AVATAR_PATH)
        parameters.imageData = Utils.decodeBase64(PrivateStorage.getString(PrivateKey.USER_AVATAR_KEY_MATERIAL))
        parameters.name = userDetails.getFullName()
        parameters.aliases = ArchiverUtils.getPointedList(userDetails.getAliases().toList())
        // A missing status becomes an empty string, so the edit dialog opens blank.
        parameters.status = PrivateStorage.getString(PrivateKey.USER_ABOUT) ?: ""
        parameters.fingerprint = Utils.formatFingerprint(userDetails.getFingerprint())

        // Connectivity is checked before the dialog opens and again on confirm, because the
        // connection can drop while the dialog is showing.
        parameters.editNameClickListener = {
            if (!CsgProvider.instance.connectionController().isConnected()) {
                parameters.snackbarMessage = context.getString(R.string.no_network_connection)
                parameters.notifyObservers()
            }
            else {
                // The callback runs later when the user confirms. Only the dialogBuilder
                // assignment is published by the notify below.
                parameters.dialogBuilder = CsgDialogUtils.createEditDialog(context, R.string.name, parameters.name) {
                    if (TextUtils.isEmpty(it)) {
                        parameters.snackbarMessage = context.getString(R.string.name_validation)
                        parameters.notifyObservers()
                    }
                    else {
                        if (!CsgProvider.instance.connectionController().isConnected()) {
                            parameters.snackbarMessage = context.getString(R.string.no_network_connection)
                            parameters.notifyObservers()
                        }
                        else {
                            // An unchanged name skips the save, so no toast is shown and observers
                            // are not notified.
                            if (parameters.name != it) {
                                // The name is saved through the user details service, while the
                                // status below goes through PrivateStorage.
                                userDetails.setFullName(it)
                                parameters.name = it
                                parameters.toastMessage = context.getString(R.string.profile_updated)
                                parameters.notifyObservers()
                            }
                        }
                    }
                }
                parameters.notifyObservers()
            }
        }

        parameters.editStatusClickListener = {
            if (!CsgProvider.instance.connectionController().isConnected()) {
                parameters.snackbarMessage = context.getString(R.string.no_network_connection)
                parameters.notifyObservers()
            }
            else {
                parameters.dialogBuilder = CsgDialogUtils.createEditDialog(context, R.string.status, parameters.status) {
                    if (TextUtils.isEmpty(it)) {
                        parameters.snackbarMessage = context.getString(R.string.name_validation)
                        parameters.notifyObservers()
                    }
                    else {
                        if (!CsgProvider.instance.connectionController().isConnected()) {
                            parameters.snackbarMessage = context.getString(R.string.no_network_connection)
                            parameters.notifyObservers()
                        }
                        else {
                            // The new status is stored locally and the profile is published before
                            // the displayed value changes.
                            if (parameters.status != it) {
                                PrivateStorage.setString(PrivateKey.USER_ABOUT, it)
                                CsgProvider.instance.contactsAgent().publishProfile()
                                parameters.status = it
                                parameters.toastMessage = context.getString(R.string.profile_updated)
                                parameters.notifyObservers()
                            }
                        }
                    }
                }
                parameters.notifyObservers()
            }
        }

        // No connectivity check here: the fingerprint dialog opens at any time.
        parameters.fingerprintClickListener = {
            parameters.dialogBuilder = CsgDialogUtils.createFingerprintDialog(context, false)
            parameters.notifyObservers()
        }

        parameters.pictureClickListener = {
            parameters.intent = Intent(context, ProfilePictureActivity::class.java)
            parameters.notifyObservers()
        }
    }

    private fun reloadParameters() {
        // Both loading and notifying run inside the coroutine, so observers see a complete set of
        // values.
        launch {
            loadParameters()
            parameters.notifyObservers()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (userDetails as UserDetailsImpl).profileEvents.removeListener(userDetailsListener)
        // The listener is removed first so no new reload can be queued, then the job cancels any
        // reload still pending.
        job.cancel()
    }

    /**
     * Observers attach straight to parameters, which is the object every notify call goes through.
     */
    override fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }
}
