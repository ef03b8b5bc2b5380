/*
 * Chooses the PIN lock steps and screen title from a mode number and exposes them, with finish and
 * completion callbacks, through its parameters object. Both callbacks set isFinished and notify
 * observers. Only the finish path sets RESULT_CANCELED, and finishFlow can refuse it. Observers
 * are registered directly on the parameters object.
 */
package com.soltavia.csg4.modules.settings.pinlock.configuration

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.settings.pinlock.configuration.steps.CsgPinLockConfigurationStepFragment
import com.soltavia.csg4.modules.settings.pinlock.configuration.steps.CsgPinLockStep
import com.soltavia.csg4.services.CsgProvider
import com.prireto.sc3.MainApplication
import com.prireto.sc3.utils.ArchiverUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgPinLockConfigurationPresenter(context: Context, private val mode: Int) :
    CsgPresenter<CsgPinLockConfigurationParameters>(), CoroutineScope, KoinComponent {
    /**
     * Resolved lazily through getKoin, but the coroutineContext initializer below reads it during
     * construction, so the global Koin must already be started.
     */
    private val dispatchers: CsgDispatchers by inject()
    /**
     * A fresh Job ties coroutines started here to this presenter.
     */
    override val coroutineContext: CoroutineContext = dispatchers.main + Job()
    /**
     * Declared before init, and initializers run in declaration order, so init can fill these
     * parameters; moving init above this line would touch an uninitialized property.
     */
    override val parameters = CsgPinLockConfigurationParameters()

    override fun getKoin(): Koin = ArchiverUtils.getGlobalKoin()

    // Leaves the flow unless a PIN lock is enforced and no PIN code has been set yet
    fun finishFlow() {
        val isPinCodeScreenLockEnforced = CsgProvider.instance.userDetails().isPinCodeScreenLockEnforced()
        // Example: if the lock is enforced and no PIN is set, the test is false || false, so
        // nothing changes and the user cannot leave. If it is not enforced, the flow finishes with
        // RESULT_CANCELED.
        if (!isPinCodeScreenLockEnforced || CsgProvider.instance.pinLock().isPinSet()) {
            parameters.isFinished = true
            parameters.resultCode = Activity.RESULT_CANCELED
            parameters.notifyObservers()
        }
    }

    init {
        // A mode other than 960, 970 or 980 leaves this list empty.
        val steps = mutableListOf<Fragment>()

        // 980: kill code
        if (mode == 980) steps.add(CsgPinLockConfigurationStepFragment.newInstance(CsgPinLockStep.KILL_CODE))

        // 970: open the pin lock
        if (mode == 970) steps.add(
            CsgPinLockConfigurationStepFragment.newInstance(
                CsgPinLockStep.CHECK_CURRENT_CODE
            )
        )

        // 960: set a new code
        if (mode == 960) {
            steps.add(CsgPinLockConfigurationStepFragment.newInstance(CsgPinLockStep.TYPE_NEW_CODE))
            steps.add(CsgPinLockConfigurationStepFragment.newInstance(CsgPinLockStep.CHECK_NEW_CODE))
        }

        parameters.stepsList = steps
        // Completion does not set resultCode, so the default RESULT_OK is returned.
        parameters.completeClickListener = {
            parameters.isFinished = true
            parameters.notifyObservers()
        }
        parameters.finishListener = {
            finishFlow()
        }
        val title = when (mode) {
            970 -> R.string.open_pin_lock
            980 -> R.string.pin_kill
            else -> if (CsgProvider.instance.pinLock().isPinSet()) R.string.change_current_pin_code else R.string.configure_new_pin_code
        }
        parameters.title = MainApplication.getContext().getString(title)
    }

    override fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }
}
