/*
 * Adapts a fixed list of fragments to the stepper library, one step per fragment, in list order.
 */
package com.soltavia.csg4.modules.base.stepper

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.stepstone.stepper.Step
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter

/**
 * Serves the given step fragments in order.
 */
class CsgStepAdapter(fm: FragmentManager, context: Context, private val steps: List<Fragment>) :
    AbstractFragmentStepAdapter(fm, context) {

    /**
     * Each fragment must also implement Step, or this cast throws.
     */
    override fun createStep(position: Int): Step = steps[position] as Step

    override fun getCount(): Int = steps.size
}
