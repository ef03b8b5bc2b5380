package com.soltavia.csg4.modules.settings.pinlock.configuration

import androidx.fragment.app.Fragment
import com.soltavia.csg4.modules.base.CsgParameters

class CsgPinLockConfigurationParameters : CsgParameters<CsgPinLockConfigurationParameters>() {
    var isFinished = false
    var title: String = ""
    /**
     * -1 equals Activity.RESULT_OK, so completing the steps returns OK.
     */
    var resultCode = -1

    lateinit var stepsList: List<Fragment>
    lateinit var finishListener: () -> Unit
    lateinit var completeClickListener: () -> Unit
}
