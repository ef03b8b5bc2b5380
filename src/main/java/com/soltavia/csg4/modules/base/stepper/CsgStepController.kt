package com.soltavia.csg4.modules.base.stepper

import com.stepstone.stepper.StepperLayout

/**
 * Lets a step move its stepper on.
 */
class CsgStepController {
    lateinit var stepperLayout: StepperLayout

    fun nextStep() {
        stepperLayout.proceed()
    }
}
