/*
 * Shows one step of the pin lock configuration stepper, where the step's mode picks the presenter.
 * newInstance stores the mode name in the arguments bundle under modeKey. createPresenter reads it
 * back and builds one of four presenters, all sharing the hosting activity's stepController.
 * bindListeners keeps the parameters, fills in the prompt and focuses the input, and sends the IME
 * Done action to onNextClicked, which passes the typed text to the parameters'
 * onNextClickListener. applyParameters carries out one-shot requests (a snackbar, clearing the
 * input) and resets their flags so each runs only once.
 */
package com.soltavia.csg4.modules.settings.pinlock.configuration.steps

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.stepper.CsgStepFragment
import com.soltavia.csg4.modules.settings.pinlock.configuration.CsgPinLockConfigurationActivity
import com.prireto.sc3.R as Sc3R
import com.prireto.sc3.utils.ArchiverUtils
import com.stepstone.stepper.StepperLayout

class CsgPinLockConfigurationStepFragment : CsgStepFragment<CsgPinLockConfigurationStepParameters>()
{
    /**
     * This is an instance property, not a constant, so newInstance reads the key from the fragment
     * it has just built, and createPresenter later reads the same key back.
     */
    val modeKey = "currentMode"
    
    companion object
    {
        // Only the enum's name is stored; createPresenter turns it back into a CsgPinLockStep with
        // valueOf.
        fun newInstance(mode : CsgPinLockStep) : CsgPinLockConfigurationStepFragment
        {
            val frag = CsgPinLockConfigurationStepFragment()
            val bundle = Bundle()
            bundle.putString(frag.modeKey, mode.name)
            frag.arguments = bundle
            return frag
        }
    }

    /**
     * Assigned in bindListeners and read by applyParameters and onNextClicked.
     */
    lateinit var parameters : CsgPinLockConfigurationStepParameters

    override fun bindListeners(params : CsgPinLockConfigurationStepParameters)
    {
        // This must run before applyParameters or onNextClicked, which read the lateinit property
        // and throw if it is unset.
        this.parameters = params

        requireView().findViewById<TextView>(Sc3R.id.pinlock_configuration_text).text = params.message
        requireView().findViewById<EditText>(Sc3R.id.pinlock_configuration_input).setShowSoftInputOnFocus(true)
        requireView().findViewById<EditText>(Sc3R.id.pinlock_configuration_input).requestFocus()
        // The listener returns true for every action, so it consumes them all, but only Done
        // submits the input.
        requireView().findViewById<EditText>(Sc3R.id.pinlock_configuration_input).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                onNextClicked()
            }
            true
        }
    }

    override fun applyParameters(params: CsgPinLockConfigurationStepParameters)
    {
        val layout = requireView().findViewById<LinearLayout>(Sc3R.id.csg_pin_lock_step_layout)
        // The snackbar message is taken from the parameters stored by bindListeners, while
        // clearInput is read from the params passed in.
        val oldParameters = this.parameters

        if (oldParameters.snackbarMessage != null)
        {
            ArchiverUtils.showSnackbar(layout, oldParameters.snackbarMessage!!)
            // Cleared after showing, so a later call to applyParameters does not show the same
            // snackbar again.
            oldParameters.snackbarMessage = null
        }

        if (params.clearInput)
        {
            requireView().findViewById<EditText>(Sc3R.id.pinlock_configuration_input).setText("")
            // Reset so the input is cleared once per request, not on every later apply.
            params.clearInput = false
        }
    }

    /**
     * The callback is not used; back navigation is left to the hosting activity, and the cast
     * throws if the fragment is hosted by any other activity.
     */
    override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback)
    {
        val activity = this.activity as CsgPinLockConfigurationActivity
        activity.onBackPressed()
    }

    override fun getLayoutId(): Int = R.layout.csg_pinlock_configuration_step

    override fun createPresenter(): CsgFragmentPresenter<CsgPinLockConfigurationStepParameters>
    {
        val activity = this.activity as CsgPinLockConfigurationActivity
        val stepController = activity.stepController

        // Both non-null assertions throw if the fragment was created without the bundle that
        // newInstance sets.
        val data = arguments!!.getString(modeKey)!!
        val currentMode = CsgPinLockStep.valueOf(data)

        // The when expression covers all four enum entries, so adding a CsgPinLockStep entry
        // requires a new branch here.
        return when (currentMode)
        {
            CsgPinLockStep.CHECK_CURRENT_CODE -> CsgPinLockConfigurationCheckPresenter(stepController)
            CsgPinLockStep.TYPE_NEW_CODE -> CsgPinLockConfigurationNewPresenter(stepController)
            CsgPinLockStep.CHECK_NEW_CODE -> CsgPinLockConfigurationConfirmPresenter(stepController)
            CsgPinLockStep.KILL_CODE -> CsgPinLockConfigurationKillPresenter(stepController)
        }
    }

    override fun onNextClicked()
    {
        val listener = parameters.onNextClickListener
        // A null text becomes an empty string, so the listener always gets a String.
        listener.invoke(requireView().findViewById<EditText>(Sc3R.id.pinlock_configuration_input).text?.toString() ?: "")
    }
}
