/*
 * Takes a new PIN, accepting only 4 or 6 characters, and passes it on through the shared pin
 * lock's pendingCode so the confirm step can compare against it. Observers are notified whether or
 * not the entry was accepted.
 */
package com.soltavia.csg4.modules.settings.pinlock.configuration.steps

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.soltavia.csg4.services.CsgProvider
import com.prireto.sc3.MainApplication

class CsgPinLockConfigurationNewPresenter(private val stepController: CsgStepController): CsgFragmentPresenter<CsgPinLockConfigurationStepParameters>()
{

    /**
     *  =======================================================================================
     *  Parameters
     *  =======================================================================================
     */

    override val parameters = CsgPinLockConfigurationStepParameters()

    init {
        parameters.onNextClickListener = ({ input -> onNextClicked(input) })
        parameters.message = MainApplication.getContext().getString(R.string.type_new_pin_code)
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
        // Length is the only check made here; for example "12345" (5 characters) is rejected with
        // a snackbar. clearInput is not set, so the field keeps the entry.
        if (input.length != 4 && input.length != 6)
        {
            parameters.snackbarMessage = MainApplication.getContext().getString(R.string.pin_code_digits)
        }
        else
        {
            // The code is held in plain form as pendingCode until the confirm step hashes it;
            // nothing is written to storage in this step.
            CsgProvider.instance.pinLock().pendingCode = input

            // pendingCode is set before advancing so the confirm presenter can read it when the
            // user submits there.
            stepController.nextStep()
        }
        
        parameters.notifyObservers()

    }

}
