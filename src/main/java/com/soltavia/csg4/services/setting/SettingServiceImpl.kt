/*
 * Builds the fixed list of settings rows, each either a button that opens a settings activity or a
 * separator. The backup row is added only when a boolean resource allows it. The Koin-injected
 * context is used only to read that resource, so Koin must have a Context registered before
 * getSettingItems is called.
 */
package com.soltavia.csg4.services.setting

import android.content.Context

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.settings.about.CsgAboutSettingsActivity
import com.soltavia.csg4.modules.settings.backup.CsgBackupSettingsActivity
import com.soltavia.csg4.modules.settings.battery_management.CsgBatteryManagementActivity
import com.soltavia.csg4.modules.settings.call.CsgCallSettingsActivity
import com.soltavia.csg4.modules.settings.notification.CsgNotificationsAndSoundsSettingsActivity
import com.soltavia.csg4.modules.settings.pinlock.CsgPinLockSettingsActivity
import com.soltavia.csg4.modules.settings.preferences.CsgPreferencesSettingsActivity
import com.soltavia.csg4.modules.settings.troubleshooting.CsgTroubleshootingActivity

import org.koin.core.KoinComponent
import org.koin.core.inject

class SettingServiceImpl : CsgSettingService, KoinComponent {

    /**
     * Resolved lazily on first access, which happens inside getSettingItems.
     */
    val context: Context by inject()

    /**
     * A new list is built on every call, so callers may change it without affecting later calls.
     * The override narrows the return type to MutableList, but callers going through the interface
     * see List. Ids run from 1 to 9, and id 6 is missing from the array.
     */
    override fun getSettingItems(): MutableList<CsgSettingItem> = arrayOf(
        CsgSettingItem.Button(
            id = 1, labelRes = R.string.preferences,
            iconRes = R.drawable.csg_icon_preferences,
            activityClass = CsgPreferencesSettingsActivity::class
        ),
        CsgSettingItem.Button(
            id = 2, labelRes = R.string.notification_and_sounds,
            iconRes = R.drawable.csg_icon_messaging,
            activityClass = CsgNotificationsAndSoundsSettingsActivity::class
        ),
        CsgSettingItem.Button(
            id = 3, labelRes = R.string.pin_lock,
            iconRes = R.drawable.csg_icon_lock,
            activityClass = CsgPinLockSettingsActivity::class,
            requiresPin = true
        ),
        CsgSettingItem.Button(
            id = 4, labelRes = R.string.calls,
            iconRes = R.drawable.ic_fab_call,
            activityClass = CsgCallSettingsActivity::class
        ),
        CsgSettingItem.Button(
            id = 5, labelRes = R.string.battery_management,
            iconRes = R.drawable.csg_icon_battery,
            activityClass = CsgBatteryManagementActivity::class
        ),
        CsgSettingItem.Separator(id = 7),
        CsgSettingItem.Button(
            id = 8, labelRes = R.string.troubleshooting,
            iconRes = R.drawable.csg_icon_forum, activityClass = CsgTroubleshootingActivity::class
        ),
        CsgSettingItem.Button(
            id = 9, labelRes = R.string.about,
            iconRes = R.drawable.csg_icon_info,
            activityClass = CsgAboutSettingsActivity::class
        )
    ).toMutableList().apply {
        // Backup is only offered when external content is allowed
        if (!context.resources.getBoolean(R.bool.disable_external_content))
            // Index 5 falls after the five buttons with ids 1 to 5 and before the separator with
            // id 7, so ids stay ascending. Without this insert the list has eight entries.
            add(5, CsgSettingItem.Button(
                id = 6, labelRes = R.string.backup,
                iconRes = R.drawable.csg_icon_backup,
                activityClass = CsgBackupSettingsActivity::class
            ))
    }
}
