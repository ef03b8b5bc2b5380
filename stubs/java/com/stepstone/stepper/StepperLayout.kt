// Stand-in for material-stepper (not served by any registry): shows one step fragment at a time
// with a next button, and reports when the last step is done.
package com.stepstone.stepper

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter

class StepperLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun interface StepperListener {
        fun onCompleted(completeButton: View)
    }

    inner class OnBackClickedCallback {
        fun goToPrevStep() {
            if (currentStepPosition > 0) showStep(currentStepPosition - 1)
        }
    }

    private val container = FrameLayout(context).apply { id = View.generateViewId() }
    private val nextButton = Button(context).apply { text = "Next" }
    private var listener: StepperListener? = null

    var currentStepPosition = 0
        private set

    var adapter: AbstractFragmentStepAdapter? = null
        set(value) {
            field = value
            if (value != null && value.getCount() > 0) showStep(0)
        }

    init {
        orientation = VERTICAL
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(nextButton, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        nextButton.setOnClickListener { currentStep()?.onNextClicked() }
    }

    fun setListener(listener: StepperListener) {
        this.listener = listener
    }

    fun setNextButtonEnabled(enabled: Boolean) {
        nextButton.isEnabled = enabled
    }

    /** Moves to the next step, or reports completion after the last one. */
    fun proceed() {
        val count = adapter?.getCount() ?: 0
        if (currentStepPosition < count - 1) showStep(currentStepPosition + 1)
        else listener?.onCompleted(nextButton)
    }

    fun currentStep(): Step? = steps[currentStepPosition] as? Step

    // Steps already shown stay added (hidden), as pages of a pager do.
    private val steps = mutableMapOf<Int, Fragment>()

    private fun showStep(position: Int) {
        val adapter = adapter ?: return
        val transaction = adapter.fragmentManager.beginTransaction()
        steps[currentStepPosition]?.let { transaction.hide(it) }
        currentStepPosition = position
        steps[position]?.let { transaction.show(it) }
            ?: transaction.add(container.id, (adapter.createStep(position) as Fragment).also { steps[position] = it })
        transaction.commitNowAllowingStateLoss()
    }
}
