/*
 * Confirms a new PIN by comparing the entry with the pending code left on the shared pin lock by
 * the new-PIN step. On a match it advances the stepper, records the PIN length and stores a salted
 * SHA-256 hash of the PIN in the pin lock's private storage. On a mismatch it shows an error and
 * clears the input. Observers are notified after either branch.
 */
package com.soltavia.csg4.modules.settings.pinlock.configuration.steps

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.api.base.CsgNetworkUtils
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.prireto.sc3.MainApplication
import com.prireto.sc3.utils.Utils

class CsgPinLockConfigurationConfirmPresenter(private val stepController: CsgStepController): CsgFragmentPresenter<CsgPinLockConfigurationStepParameters>()
{

    /**
     *  =======================================================================================
     *  Parameters
     *  =======================================================================================
     */

    override val parameters = CsgPinLockConfigurationStepParameters()

    init {
        parameters.onNextClickListener = ({ input -> onNextClicked(input) })
        parameters.message = MainApplication.getContext().getString(R.string.confirm_pin_code)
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
        
        val pinLock = CsgProvider.instance.pinLock()
        
        // The comparison is against pendingCode, so the new-PIN step must set it first; a null
        // pendingCode never equals the non-null input.
        when(input == pinLock.pendingCode)
        {
            // If the codes are the same, create the corresponding hash
            true  -> {
                stepController.nextStep()

                // The kill-code step reads this stored length and requires a kill code of the same
                // size.
                pinLock.privateStorage.setInt(PrivateKey.PIN_CODE_SIZE, input.length)

                // Create hash
                var salt = PrivateStorage.getString(PrivateKey.PIN_LOCK_SALT)

                // The salt is created only once and then reused, so the kill-code step, which
                // reads the same key, hashes with the same salt.
                if (salt == null)
                {
                    salt = CsgNetworkUtils.generateRandomString()
                    PrivateStorage.setString(PrivateKey.PIN_LOCK_SALT, salt)
                }

                // The salt wraps the input on both sides: salt "ab" and PIN "1234" hash the string
                // "ab1234ab", and the digest is Base64-encoded so it can be stored as a string.
                val hashCode = Utils.getBase64String(Utils.getSHA256Hash(salt + input + salt))

                pinLock.privateStorage.setString(PrivateKey.PIN_LOCK_CODE, hashCode)
                pinLock.backgroundTimestamp = 0
            }

            // Otherwise, show error message
            false -> {
                parameters.snackbarMessage = MainApplication.getContext().getString(R.string.pin_lock_screen_mismatch_pin)
                parameters.clearInput   = true
            }
        }
        
        /* Update view */
        
        parameters.notifyObservers()
    }

}
