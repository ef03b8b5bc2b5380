/*
 * Verifies the current PIN as one step of a stepper flow. The init block connects the view's
 * next-click callback to onNextClicked and sets the prompt text. onNextClicked asks the pin lock
 * service to verify the entry. A match advances the step controller, while a mismatch sets an
 * error snackbar and a clear-input flag on the shared parameters. Observers are notified in both
 * cases.
 */
package com.soltavia.csg4.modules.settings.pinlock.configuration.steps

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.soltavia.csg4.services.CsgProvider
import com.prireto.sc3.MainApplication

class CsgPinLockConfigurationCheckPresenter(private val stepController: CsgStepController): CsgFragmentPresenter<CsgPinLockConfigurationStepParameters>()
{

    /**
     *  =======================================================================================
     *  Parameters
     *  =======================================================================================
     */

    override val parameters = CsgPinLockConfigurationStepParameters()

    init {
        // The lambda routes the view's next button back into this presenter, so the view only ever
        // talks to the parameters object.
        parameters.onNextClickListener = ({ input -> onNextClicked(input) })
        parameters.message = MainApplication.getContext().getString(R.string.type_current_pin_code)
    }
    
    
    /**
     *  =======================================================================================
     *  Presenter
     *  =======================================================================================
     */

    override fun addObserver(observer: CsgObserver)
    {
        parameters.addObserver(observer)
    }
    
    
    /**
     *  =======================================================================================
     *  Events
     *  =======================================================================================
     */

    fun onNextClicked(input: String)
    {
        /* Check input */
        
        when (CsgProvider.instance.pinLock().verifyPin(input))
        {
            true  -> stepController.nextStep()
            // A wrong PIN keeps the flow on this step, and clearInput tells the view to empty the
            // field so the user types the PIN again from the start.
            false -> {
                parameters.snackbarMessage = MainApplication.getContext().getString(R.string.pin_lock_screen_incorrect_pin)
                parameters.clearInput   = true
            }
        }
        
        
        /* Update view */
        
        parameters.notifyObservers()
    }

}
