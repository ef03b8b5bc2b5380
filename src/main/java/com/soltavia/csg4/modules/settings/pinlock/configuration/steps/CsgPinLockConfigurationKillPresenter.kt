/*
 * Sets up a kill code after a PIN exists. At construction it reads the saved PIN length and
 * formats it into the prompt. onNextClicked rejects entries of a different length, and entries
 * that verify as the current PIN, each with a snackbar and a cleared field. An accepted entry
 * advances the stepper, turns biometrics off, hashes the code with the shared pin lock salt, and
 * stores the hash with a flag marking that a kill code is set. Observers are notified after every
 * branch.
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

class CsgPinLockConfigurationKillPresenter(private val stepController: CsgStepController): CsgFragmentPresenter<CsgPinLockConfigurationStepParameters>()
{

    /**
     *  =======================================================================================
     *  Members
     *  =======================================================================================
     */

    override val parameters    = CsgPinLockConfigurationStepParameters()
    /**
     * This is read once when the presenter is built, so the PIN length must already be stored when
     * this step is created; a later change to it is not seen.
     */
    private val pinCodeSize   = CsgProvider.instance.pinLock().privateStorage.getInt(PrivateKey.PIN_CODE_SIZE)


    /**
     *  =======================================================================================
     *  Constructor
     *  =======================================================================================
     */
    
    init
    {
        parameters.onNextClickListener = ({ input -> onNextClicked(input) })

        val message     = MainApplication.getContext().getString(R.string.create_kill_code)
        parameters.message = String.format(message, pinCodeSize)
    }
    
    
    /**
     *  =======================================================================================
     *  Presenter
     *  =======================================================================================
     */

    override fun addObserver(observer: CsgObserver) = parameters.addObserver(observer)


    /**
     *  =======================================================================================
     *  Events
     *  =======================================================================================
     */

    fun onNextClicked(input: String)
    {
        when {
            // The branches are tested in order, so a 4-digit entry against a 6-digit PIN fails on
            // length before verifyPin is ever called.
            input.length != pinCodeSize -> {
                val errorMessage = MainApplication.getContext().getString(R.string.kill_code_digits)
                parameters.snackbarMessage = String.format(errorMessage, pinCodeSize)
                parameters.clearInput   = true
            }
            // An entry that unlocks as the current PIN is refused, which keeps the kill code
            // different from the unlock code.
            CsgProvider.instance.pinLock().verifyPin(input) -> {
                parameters.snackbarMessage = MainApplication.getContext().getString(R.string.kill_code_match)
                parameters.clearInput   = true
            }
            else -> {

                // Move on, disable biometrics and store the kill code hash
                stepController.nextStep()
                PrivateStorage.setBoolean(PrivateKey.BIOMETRIC_ENBALED, false)
                
                val pinLock     = CsgProvider.instance.pinLock()
                // This uses the same salt key as the PIN confirm step, so both hashes share one
                // salt; a new salt is generated here only when none was stored.
                var salt        = PrivateStorage.getString(PrivateKey.PIN_LOCK_SALT)
                
                if (salt == null) {
                    salt = CsgNetworkUtils.generateRandomString()
                    PrivateStorage.setString(PrivateKey.PIN_LOCK_SALT, salt)
                }

                val hashCode = Utils.getBase64String(Utils.getSHA256Hash(salt + input + salt))
                pinLock.privateStorage.setString(PrivateKey.PIN_LOCK_KILL_CODE, hashCode)
                // The boolean is stored apart from the hash and marks that a kill code has been
                // configured.
                pinLock.privateStorage.setBoolean(PrivateKey.PIN_LOCK_KILL, true)
            }
        }

        parameters.notifyObservers()
    }

}
