/*
 * Holds the preferences screen's switch states and the screenshots card visibility, all defaulting
 * to false.
 */
package com.soltavia.csg4.modules.settings.preferences

import com.soltavia.csg4.modules.base.CsgParameters

class CsgPreferencesSettingsParameters : CsgParameters<CsgPreferencesSettingsParameters>()
{
    var preventScreenshot = false
    var screenshotsCardVisible = false
    var voiceNotePreview = false
    var resendMessage = false
    var callRating = false
}
