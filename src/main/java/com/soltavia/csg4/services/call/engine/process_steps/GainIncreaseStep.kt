/*
 * Applies a power-curve gain to a frame in place and returns the same array.
 */
package com.soltavia.csg4.services.call.engine.process_steps

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

class GainIncreaseStep: AudioFrameProcessStep {

    private val threshold = 0.2
    private val compressionRatio = 0.4

    override fun process(inputArray: ShortArray): ShortArray {
        val maxOrThreshold = threshold.pow(1 - compressionRatio)
        val pcm16Max = Short.MAX_VALUE.toDouble()

        inputArray.indices.forEach { inputArrayIndex ->

            var sample = inputArray[inputArrayIndex] / pcm16Max
            if (abs(sample) > threshold) sample = sign(sample) * abs(sample).pow(compressionRatio) * maxOrThreshold
            // Quiet samples are multiplied by about 2.6 (1/0.2^0.6); louder ones become |s|^0.4
            // with the sign kept, so 0.2 maps to 0.525 on both branches and 1.0 stays 1.0.
            sample /= maxOrThreshold

            inputArray[inputArrayIndex] = (sample * pcm16Max).toInt().toShort()
        }
        return inputArray
    }
}
