// Stand-in for material-stepper (not served by any registry): hands the stepper its step fragments.
package com.stepstone.stepper.adapter

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.stepstone.stepper.Step

abstract class AbstractFragmentStepAdapter(val fragmentManager: FragmentManager, val context: Context) {
    abstract fun createStep(position: Int): Step

    abstract fun getCount(): Int
}
