/*
 * Holds the texts, picture data, switch state, list items and click callbacks that
 * CsgSettingsActivity reads.
 */
package com.soltavia.csg4.modules.settings

import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.setting.CsgSettingItem

class CsgSettingsParameters : CsgParameters<CsgSettingsParameters>() {
    /**
     * Each lateinit field must be assigned before the activity reads it, or an
     * UninitializedPropertyAccessException is thrown.
     */
    lateinit var name: String
    lateinit var email: String
    var imageBytes: ByteArray? = null
    var imageUrl: String? = null

    var fingerprint: String? = null
    lateinit var status: String
    lateinit var version: String

    var connectionEnabled = false
    lateinit var connectionText: String
    lateinit var settingItemsList: List<CsgSettingItem>

    lateinit var profileClickListener: () -> Unit
    lateinit var signOutClickListener: () -> Unit
    lateinit var settingItemClickListener: (CsgSettingItem.Button) -> Unit
    lateinit var connectionClickListener: () -> Unit
}
