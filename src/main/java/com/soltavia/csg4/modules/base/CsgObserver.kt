package com.soltavia.csg4.modules.base

/**
 * Told by its parameters each time they change.
 */
interface CsgObserver {
    fun onParametersChanged(parameters: CsgParameters<*>)
}
