/*
 * Hosts the PIN lock configuration flow. It builds its presenter from the mode number in the
 * launching intent's action, then shows the presenter's title and step fragments in a
 * StepperLayout. Toolbar navigation, the back key and stepper completion are all forwarded to
 * callbacks or methods of the presenter. applyParameters acts on the flags the presenter sets: it
 * shows pending messages and closes the activity with the chosen result code.
 */
package com.soltavia.csg4.modules.settings.pinlock.configuration

import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.base.stepper.CsgStepAdapter
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils
import com.stepstone.stepper.StepperLayout

class CsgPinLockConfigurationActivity : CsgActivity<CsgPinLockConfigurationParameters>() {
    /**
     * Assigned only in bindListeners; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stepController: CsgStepController

    /**
     * super is not called, so the activity stays open whenever finishFlow declines to finish.
     */
    override fun onBackPressed() {
        (presenter as CsgPinLockConfigurationPresenter).finishFlow()
    }

    /**
     * The action string must parse as an Int, such as 960; a null action throws
     * NullPointerException and non-numeric text throws NumberFormatException.
     */
    override fun createPresenter(): CsgPresenter<CsgPinLockConfigurationParameters> =
        CsgPinLockConfigurationPresenter(this, intent.action!!.toInt())

    override fun getToolbar(): Toolbar? = findViewById(R.id.csg_basic_toolbar)

    override fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.csg_basic_toolbar)
        toolbar.title = getString(com.cellcrypt.nextgen.R.string.pin_lock_configuration)
    }

    override fun getLayoutId(): Int = com.cellcrypt.nextgen.R.layout.csg_pinlock_configuration

    override fun applyParameters(parameters: CsgPinLockConfigurationParameters) {
        if (parameters.toastMessage != null) {
            Toast.makeText(this, parameters.toastMessage, parameters.toastDuration).show()
            // Cleared after display so a later call with the same parameters does not show the
            // message again.
            parameters.toastMessage = null
        }
        val layout = findViewById<CoordinatorLayout>(R.id.pinlock_configuration_layout)
        if (parameters.snackbarMessage != null) {
            ArchiverUtils.showSnackbar(layout, parameters.snackbarMessage!!)
            parameters.snackbarMessage = null
        }
        if (parameters.isFinished) {
            // resultCode is RESULT_CANCELED when finishFlow ended the flow and stays RESULT_OK
            // after step completion.
            setResult(parameters.resultCode)
            finish()
        }
    }

    override fun bindListeners(parameters: CsgPinLockConfigurationParameters) {
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationIcon(R.drawable.ic_csg_back_arrow)
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationOnClickListener { parameters.finishListener.invoke() }
        findViewById<TextView>(R.id.pinlock_configuration_title).text = parameters.title
        findViewById<StepperLayout>(R.id.stepperLayout).adapter =
            CsgStepAdapter(supportFragmentManager, this, parameters.stepsList)
        findViewById<StepperLayout>(R.id.stepperLayout).setNextButtonEnabled(true)
        stepController = CsgStepController()
        stepController.stepperLayout = findViewById<StepperLayout>(R.id.stepperLayout)
        // Hands the completion callback to the stepper
        findViewById<StepperLayout>(R.id.stepperLayout).setListener { parameters.completeClickListener.invoke() }
    }
}
