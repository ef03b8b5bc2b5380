/*
 * Holds the state the battery screen reads: three visibility flags, each false by default so its
 * row starts hidden. It also holds eight tap callbacks, each of which must be assigned before its
 * row or the info item is tapped.
 */
package com.soltavia.csg4.modules.settings.battery_management

import com.soltavia.csg4.modules.base.CsgParameters

class CsgBatteryManagementParameters : CsgParameters<CsgBatteryManagementParameters>() {

    var optimizationVisible = false
    var unmonitoredVisible = false
    var sleepVisible = false
    lateinit var optimizationClickListener: () -> Unit
    lateinit var wifiClickListener: () -> Unit
    lateinit var backgroundClickListener: () -> Unit
    lateinit var unrestrictedClickListener: () -> Unit
    lateinit var powerClickListener: () -> Unit
    lateinit var unmonitoredClickListener: () -> Unit
    lateinit var sleepClickListener: () -> Unit
    lateinit var infoClickListener: () -> Unit
}
