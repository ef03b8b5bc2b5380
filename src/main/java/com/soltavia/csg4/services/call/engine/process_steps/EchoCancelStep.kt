/*
 * Passes each recorded frame to the held EchoCanceller and returns whatever frame it produces.
 */
package com.soltavia.csg4.services.call.engine.process_steps

import com.soltavia.csg4.services.call.engine.EchoCanceller

class EchoCancelStep(val echoCanceller: EchoCanceller): AudioFrameProcessStep {

    override fun process(inputArray: ShortArray): ShortArray {
        return echoCanceller.onRecordedFrameAvailable(inputArray)
    }
}
