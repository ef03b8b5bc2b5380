/*
 * Contract for one stage that transforms a frame of 16-bit PCM samples.
 */
package com.soltavia.csg4.services.call.engine.process_steps

interface AudioFrameProcessStep {
    fun process(inputArray: ShortArray): ShortArray
}
