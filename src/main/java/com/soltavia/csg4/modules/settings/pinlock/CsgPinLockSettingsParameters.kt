/*
 * Holds the settings screen's state and tap handlers. Booleans drive the switches and card
 * visibility, the texts fill the descriptions, and the lambdas run when their controls are tapped.
 */
package com.soltavia.csg4.modules.settings.pinlock

import com.soltavia.csg4.modules.base.CsgParameters

class CsgPinLockSettingsParameters : CsgParameters<CsgPinLockSettingsParameters>() {
    /**
     * Defaults to true, so the biometric card shows with PIN lock on unless this is cleared.
     */
    var biometricAvailable: Boolean = true
    var isPinLockForCalls = false
    var pinLockKill = false
    var isPinLockEnabled = false
    var isBiometricUnlock = false
    /**
     * All lateinit fields must be set before bindListeners or applyParameters reads them. Otherwise
     * access throws.
     */
    lateinit var pinLockText: String
    lateinit var pinLockTimeoutText: String
    lateinit var pinLockClickListener: () -> Unit
    lateinit var changePinLockClickListener: () -> Unit
    lateinit var timeoutPinLockClickListener: () -> Unit
    lateinit var pinLockForCallsClickListener: () -> Unit
    lateinit var biometricUnlockClickListener: () -> Unit
    lateinit var pinLockKillClickListener: () -> Unit
}
