/*
 * Holds the call-settings flags that the presenter writes and the activity reads, plus two tap
 * callbacks the presenter must assign.
 */
package com.soltavia.csg4.modules.settings.call

import com.soltavia.csg4.modules.base.CsgParameters

class CsgCallSettingsParameters : CsgParameters<CsgCallSettingsParameters>() {

    var bluetoothEnabled = false

    var echoVisible = false
    var callStatsEnabled = false

    lateinit var echoClickListener: () -> Unit
    lateinit var bluetoothClickListener: () -> Unit
}
