/*
 * Holds what one pin lock step shows and does: the prompt text, a one-shot flag to clear the
 * input, and the handler for submitted input.
 */
package com.soltavia.csg4.modules.settings.pinlock.configuration.steps

import com.soltavia.csg4.modules.base.CsgParameters

class CsgPinLockConfigurationStepParameters : CsgParameters<CsgPinLockConfigurationStepParameters>()
{
    var message : String = ""
    var clearInput : Boolean = false
    lateinit var onNextClickListener : (String) -> Unit
}
