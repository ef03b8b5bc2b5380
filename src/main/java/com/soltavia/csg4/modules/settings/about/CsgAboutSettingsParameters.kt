/*
 * Holds the About screen's state: click actions set by the presenter, LiveData for the update
 * check, and flags for card visibility.
 */
package com.soltavia.csg4.modules.settings.about

import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.app_update.CsgAppUpdateCheckResult

class CsgAboutSettingsParameters : CsgParameters<CsgAboutSettingsParameters>() {
    lateinit var termsClickListener: () -> Unit
    lateinit var privacyClickListener: () -> Unit
    lateinit var licensesClickListener: () ->Unit
    /**
     * No initial value, so observers receive nothing until a check result is posted.
     */
    val updateCheckResult = MutableLiveData<CsgAppUpdateCheckResult?>()
    val updateLoading = MutableLiveData(false)
    var showCheckForUpdates: Boolean = false
    var showTerms: Boolean = false
    var showPrivacy: Boolean = false
}
