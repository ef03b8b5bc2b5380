/*
 * Holds the screen's three toggle states as public fields, with setters that the presenter uses;
 * the intent, request code and toast fields used by the activity come from the CsgParameters base.
 */
package com.soltavia.csg4.modules.settings.notification

import com.soltavia.csg4.modules.base.CsgParameters

class CsgNotificationsAndSoundsSettingsParameters: CsgParameters<CsgNotificationsAndSoundsSettingsParameters>() {
    @JvmField
    var msgVibrate: Boolean = false

    @JvmField
    var notificationEnabled: Boolean = false

    @JvmField
    var callVibrate: Boolean = false

    fun setMsgVibrate(value: Boolean) {
        msgVibrate = value
    }

    fun setCallVibrate(value: Boolean) {
        callVibrate = value
    }

    fun setNotificationEnabled(value: Boolean) {
        notificationEnabled = value
    }
}
