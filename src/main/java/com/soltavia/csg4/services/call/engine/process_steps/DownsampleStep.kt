/*
 * Halves a frame's length by averaging adjacent sample pairs when the two rates differ, and
 * otherwise returns the input frame unchanged.
 */
package com.soltavia.csg4.services.call.engine.process_steps

import com.soltavia.csg4.services.call.engine.Downsampler

class DownsampleStep(
    inputRate: Int,
    outputRate: Int
): AudioFrameProcessStep {

    private val downsampler = Downsampler(inputRate, outputRate)

    override fun process(inputArray: ShortArray): ShortArray {
        return with(downsampler) {
            // The rates are read from the Downsampler receiver, because the constructor parameters
            // are not kept as properties.
            if (inputRate != outputRate) {
                // Pairs are summed as Int and shifted right by one, so 100 and 301 give 200, and a
                // 160-sample frame becomes 80.
                inputArray.toList()
                    .chunked(2)
                    .map { (a, b) ->
                        ((a + b) shr 1).toShort()
                    }.toShortArray()
            } else {
                inputArray
            }
        }
    }
}
