/*
 * Turns proximity sensor readings into NEAR or FAR and passes each change to registered listeners.
 * The instance registers itself with the sensor manager when constructed. Each reading is compared
 * with half the sensor's maximum range, and a listener is called only when the result differs from
 * the last one, which starts as FAR.
 */
package com.soltavia.csg4.modules.call

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.prireto.sc3.commons.ProximityType
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgProximitySensor : KoinComponent, SensorEventListener {
    private val context : Context by inject()

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var proximityType = ProximityType.FAR
    private val dispatcher = CsgSimpleEventDispatcher<ProximityType>()

    init {
        val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    override fun onSensorChanged(event: SensorEvent) {
        event.let {
            val sensor = it.sensor
            if(sensor.type == Sensor.TYPE_PROXIMITY) {
                val proximityThreshold = sensor.maximumRange * 0.5
                // With a maximum range of 5.0 the threshold is 2.5, so 0.0 gives NEAR, 5.0 gives
                // FAR, and exactly 2.5 gives NEAR because the comparison is strict.
                val type = if(it.values[0] > proximityThreshold) ProximityType.FAR else ProximityType.NEAR
                // A reading with the same result as the last one dispatches nothing, so a first
                // FAR reading never reaches listeners.
                if(type != proximityType) {
                    proximityType = type
                    dispatcher.dispatch(type)
                }
            }
        }
    }

    fun addProximityListener(listener: (ProximityType) -> Unit) {
        dispatcher.addListener(listener)
    }

    fun removeProximityListener(listener: (ProximityType) -> Unit) {
        dispatcher.removeListener(listener)
    }
}
