/*
 * Carries the state the presenter writes and the activity reads: the title, the step fragments,
 * both callbacks, and the finish flag with its result code.
 */
package com.soltavia.csg4.modules.settings.pinlock.configuration

import android.app.Activity
import androidx.fragment.app.Fragment
import com.soltavia.csg4.modules.base.CsgParameters

class CsgPinLockConfigurationParameters : CsgParameters<CsgPinLockConfigurationParameters>() {
    var isFinished = false
    var title: String = ""
    /**
     * Completing the steps returns OK.
     */
    var resultCode = Activity.RESULT_OK

    lateinit var stepsList: List<Fragment>
    lateinit var finishListener: () -> Unit
    lateinit var completeClickListener: () -> Unit
}
