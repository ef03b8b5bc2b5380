/*
 * Declares what a user-details provider must offer: identity and contact values, online and
 * feature flags, PIN-lock rules, formatted dates, ringtones, and boolean settings that are read,
 * set or toggled by a CsgUserDetailsKey.
 */
package com.soltavia.csg4.services.user_details

interface CsgUserDetails {
    fun getUserUid(): String
    fun getUserDid(): String
    fun getAliases(): Array<String>
    fun getValidEmail(): String
    fun getEnabledFeatures(): Int
    fun isErrorReportingEnabled(): Boolean
    fun getFingerprint(): String
    fun isOnline(): Boolean
    fun getFullName(): String
    fun setFullName(name: String)
    fun getDefaultRingtone(): String
    /**
     * The incoming flag picks one of two tones, and setRingtone takes the same flag to write that
     * tone.
     */
    fun getTone(incoming: Boolean): String
    fun setRingtone(incoming: Boolean, tone: String)
    fun toggleSetting(key: CsgUserDetailsKey)
    fun getSetting(key: CsgUserDetailsKey): Boolean
    fun setSetting(key: CsgUserDetailsKey, value: Boolean)
    fun isPinCodeScreenLockEnforced(): Boolean
    fun getPinLockTimeout(): Long
    fun getFormattedLastRegistered(): String
    fun getFormattedDateCreated(): String
}
