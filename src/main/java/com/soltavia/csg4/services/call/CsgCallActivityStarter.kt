/*
 * Opens the screen that fits a call's current state.
 */
package com.soltavia.csg4.services.call

interface CsgCallActivityStarter {
    fun startCallActivity(call: CsgCall)
}
