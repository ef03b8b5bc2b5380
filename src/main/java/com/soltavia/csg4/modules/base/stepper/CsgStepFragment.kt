/*
 * Runs each step's setup in a fixed order: the layout comes from getLayoutId, and once the view
 * exists a new presenter is made, listeners are bound against its parameters, the fragment
 * registers as its observer and the current parameters are shown. Later changes come back through
 * onParametersChanged into applyParameters, so one-time wiring belongs in bindListeners and all
 * rendering in applyParameters.
 */
package com.soltavia.csg4.modules.base.stepper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgParameters
import com.stepstone.stepper.Step

/**
 * One step of a stepper, built like a CsgActivity: a layout, a presenter, listeners bound once and
 * parameters applied on each change.
 */
abstract class CsgStepFragment<P : CsgParameters<P>> : Fragment(), Step, CsgObserver {
    /**
     * Set only in onViewCreated; reading it earlier makes lateinit throw.
     */
    lateinit var presenter: CsgFragmentPresenter<P>

    abstract fun getLayoutId(): Int

    abstract fun createPresenter(): CsgFragmentPresenter<P>

    open fun bindListeners(parameters: P) {}

    open fun applyParameters(parameters: P) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = createPresenter()
        bindListeners(presenter.parameters)
        presenter.addObserver(this)
        applyParameters(presenter.parameters)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onParametersChanged(parameters: CsgParameters<*>) {
        applyParameters(parameters as P)
    }
}
