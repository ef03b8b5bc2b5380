// Stand-in for material-stepper (not served by any registry): a step the stepper shows.
package com.stepstone.stepper

interface Step {
    fun onNextClicked()

    fun onBackClicked(callback: StepperLayout.OnBackClickedCallback)
}
