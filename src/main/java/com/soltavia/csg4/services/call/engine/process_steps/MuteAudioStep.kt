/*
 * Returns an all-zero frame of equal length while the current call is muted; otherwise, or with no
 * current call, returns the input.
 */
package com.soltavia.csg4.services.call.engine.process_steps

import com.soltavia.csg4.services.CsgProvider

class MuteAudioStep() : AudioFrameProcessStep {

    override fun process(inputArray: ShortArray): ShortArray {

        if (CsgProvider.instance.callService().currentCall?.isAudioMuted == true) {
            return ShortArray(inputArray.size)
        }

        return inputArray
    }
}
