/*
 * Enforces a PIN screen lock by storing a salted hash of the PIN and an optional kill code, and by
 * deciding on each activity resume whether enough time has passed since backgrounding to show
 * CsgPinLockActivity. registerListeners must be called first; it routes app lifecycle events into
 * onLifecycleEvent and connection changes into onConnectionChanged. backgroundTimestamp is the
 * shared state. It is -1 before any backgrounding and a time in milliseconds after one. It is set
 * to 0 here once a resume passes without locking.
 */
package com.soltavia.csg4.services.applock

import android.app.Activity
import android.content.Intent
import androidx.biometric.BiometricManager
import com.soltavia.csg4.api.base.CsgNetworkUtils
import com.soltavia.csg4.modules.applock.CsgPinLockActivity
import com.soltavia.csg4.modules.call.CsgCallActivity
import com.soltavia.csg4.modules.incoming_call.CsgIncomingCallActivity
import com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity
import com.soltavia.csg4.modules.settings.pinlock.configuration.CsgPinLockConfigurationActivity
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.modules.sign_up.CsgSignUpActivity
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.applifecycle.CsgApplicationLifecycle
import com.soltavia.csg4.services.applifecycle.CsgLifeCycleEvent
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.prireto.sc3.MainApplication
import com.prireto.sc3.utils.Utils
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

class CsgPinLock : KoinComponent {

    private val connectionController: Lazy<CsgConnectionController> = inject()
    val privateStorage: CsgPrivateStorage by inject()
    private val userDetails: Lazy<CsgUserDetails> = inject()

    /**
     * Set outside this class; when true, the next checked resume applies the grace-period rule
     * once and then clears the flag.
     */
    var needsTimeoutCheck = false
    var backgroundTimestamp = -1L
    var attemptsLeft = 3
    var pendingCode: String = ""

    private val lifeCycleListener: (CsgLifeCycleEvent) -> Unit = ::onLifecycleEvent
    private val connectionListener: (CsgConnectionState) -> Unit = ::onConnectionChanged

    /**
     * Clears both codes and restores defaults: call lock and biometrics on, kill switch off, zero
     * attempts, default timeout. The salt is left in place.
     */
    fun resetPinLock() {
        privateStorage.setString(PrivateKey.PIN_LOCK_CODE, null)
        privateStorage.setString(PrivateKey.PIN_LOCK_KILL_CODE, null)
        privateStorage.setInt(PrivateKey.PIN_CODE_SIZE, 0)
        privateStorage.setInt(PrivateKey.PIN_LOCK_ATTEMPTS, 0)
        privateStorage.setBoolean(PrivateKey.PIN_LOCK_CALL, true)
        privateStorage.setBoolean(PrivateKey.PIN_LOCK_KILL, false)
        privateStorage.setBoolean(PrivateKey.BIOMETRIC_ENBALED, true)
        privateStorage.setFloat(PrivateKey.PIN_LOCK_TIMEOUT,
                CsgPinLockTimeoutOptions.getDefault().time.toFloat())
    }

    fun registerListeners() {
        CsgApplicationLifecycle.addLifeCycleListener(lifeCycleListener)
        connectionController.value.addConnectionListener(connectionListener)
    }

    fun showPinLockScreen() {
        val intent = Intent(MainApplication.getContext(), CsgPinLockActivity::class.java)
        // REORDER_TO_FRONT brings an existing lock activity forward instead of stacking a new one;
        // with no current activity nothing is started.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        MainApplication.currentActivity?.startActivity(intent)
    }

    fun getBiometricAvailability(): Int {
        val biometricManager = BiometricManager.from(MainApplication.getContext())
        // Returns the BiometricManager status code, for example BIOMETRIC_SUCCESS when the device
        // can authenticate.
        return biometricManager.canAuthenticate()
    }

    // A timestamp of -1 means the app has not been backgrounded yet, so the lock always applies
    private fun isLockTimedOut(extraTimeout: Long): Boolean =
            System.currentTimeMillis() - backgroundTimestamp > userDetails.value.getPinLockTimeout() + extraTimeout ||
            backgroundTimestamp == -1L

    private fun onLifecycleEvent(event: CsgLifeCycleEvent) {
        when(event) {
            CsgLifeCycleEvent.APP_BACKGROUNDED -> {
                // Backgrounding from the lock screen itself keeps the earlier timestamp, so on
                // return the time still counts from the first departure.
                if (CsgApplicationLifecycle.getCurrentActivityClass() != CsgPinLockActivity::class)
                    backgroundTimestamp = System.currentTimeMillis()
            }
            CsgLifeCycleEvent.ACTIVITY_RESUMED -> {

                // Resuming one of these screens never triggers the lock; listing the lock screen
                // itself stops its own resume from showing it again.
                val allowedClasses = mutableListOf<KClass<out Activity>>(
                        CsgGetStartedActivity::class,
                        CsgSignInActivity::class,
                        CsgSignUpActivity::class,
                        CsgStartupActivity::class,
                        CsgPinLockActivity::class,
                        CsgCallActivity::class
                )

                // Incoming calls bypass the lock only when PIN_LOCK_CALL is off.
                if (!privateStorage.getBoolean(PrivateKey.PIN_LOCK_CALL))
                    allowedClasses.add(CsgIncomingCallActivity::class)



                if (!allowedClasses.contains(CsgApplicationLifecycle.getCurrentActivityClass()) &&
                        isPinSet()) {

                    // Example: with the grace applied and the app away 25,000 ms on a 10,000 ms
                    // timeout, 25,000 > 40,000 fails, so the timestamp resets to 0 and no lock
                    // shows.
                    if (needsTimeoutCheck) {
                        needsTimeoutCheck = false

                        val timeout: CsgPinLockTimeoutOptions = CsgPinLockTimeoutOptions.fromTime(
                                userDetails.value.getPinLockTimeout()) ?: CsgPinLockTimeoutOptions.getDefault()

                        // Timeouts shorter than thirty seconds get an extra thirty second grace period here
                        if (backgroundTimestamp != 0L && isLockTimedOut(if (timeout.time < CsgPinLockTimeoutOptions.THIRTY_SECONDS.time)
                                    TimeUnit.SECONDS.toMillis(30L) else 0) )
                            showPinLockScreen()
                        else
                            backgroundTimestamp = 0
                    }
                    else if (backgroundTimestamp != 0L) {
                        if (isLockTimedOut(0L))
                            showPinLockScreen()
                        else
                            backgroundTimestamp = 0
                    }
                }
            }
            else -> {}
        }
    }

    private fun onConnectionChanged(connectionState: CsgConnectionState) {

        // Once connected outside app startup, a user whose account enforces the PIN lock but who
        // has no PIN set is sent to the setup screen.
        if (!GlobalStorage.getBoolean(GlobalKey.STARTING_APP) &&
            connectionState == CsgConnectionState.CONNECTED &&
            userDetails.value.isPinCodeScreenLockEnforced() && !isPinSet()) {

            val intent = Intent(MainApplication.getContext(), CsgPinLockConfigurationActivity::class.java)
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.action = 960.toString()

            MainApplication.getContext().startActivity(intent)
        }
    }

    /**
     * Hashes the input with the stored salt and compares it with the stored hash; when no PIN is
     * stored, the comparison is against null and fails.
     */
    fun verifyPin(code: String): Boolean = hash(code) == privateStorage.getString(PrivateKey.PIN_LOCK_CODE)

    // The kill code is hashed like the PIN and counts only while the kill switch is on.
    fun isKillCode(code: String): Boolean = privateStorage.getBoolean(PrivateKey.PIN_LOCK_KILL) &&
            hash(code) == privateStorage.getString(PrivateKey.PIN_LOCK_KILL_CODE)

    /**
     * The salt is created on first use and persisted, so later hashes reuse it; the input is
     * wrapped as salt+code+salt, SHA-256 hashed and Base64 encoded.
     */
    private fun hash(code: String): String {
        var salt = PrivateStorage.getString(PrivateKey.PIN_LOCK_SALT)

        if (salt == null) {
            salt = CsgNetworkUtils.generateRandomString()
            PrivateStorage.setString(PrivateKey.PIN_LOCK_SALT, salt)
        }

        return Utils.getBase64String(Utils.getSHA256Hash(salt + code + salt))
    }

    fun isPinSet(): Boolean = privateStorage.getString(PrivateKey.PIN_LOCK_CODE) != null
}
