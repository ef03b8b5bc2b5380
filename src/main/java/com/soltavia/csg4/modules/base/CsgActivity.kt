/*
 * Builds a screen from a subclass's layout and presenter, then forwards resume, destroy and
 * activity results to the presenter. The activity registers as observer before the first
 * applyParameters, so later notifications reach applyParameters through onParametersChanged.
 */
package com.soltavia.csg4.modules.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * A screen built from a layout and a presenter: listeners are bound once, and the parameters are
 * applied on start and on each change.
 */
abstract class CsgActivity<P : CsgParameters<P>> : AppCompatActivity(), CsgObserver {
    lateinit var presenter: CsgPresenter<P>

    abstract fun getLayoutId(): Int

    abstract fun createPresenter(): CsgPresenter<P>

    abstract fun getToolbar(): Toolbar?

    open fun setupToolbar() {}

    open fun bindListeners(parameters: P) {}

    open fun applyParameters(parameters: P) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // The presenter is created after the layout is set and before every hook below, since each
        // of them reads presenter.
        presenter = createPresenter()
        setupToolbar()
        bindListeners(presenter.parameters)
        presenter.addObserver(this)
        applyParameters(presenter.parameters)
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onParametersChanged(parameters: CsgParameters<*>) {
        // This narrows to P without a check; the parameters registered in onCreate are the
        // presenter's, which are P.
        applyParameters(parameters as P)
    }
}
