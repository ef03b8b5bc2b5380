/*
 * Gathers sensor readings and microphone audio as entropy, while generateRandomBytes itself draws
 * its bytes only from SecureRandom. initEntropySources must run first: it creates the handler
 * thread that sensor callbacks run on, then registers the listeners. onSensorChanged appends
 * readings to entropyBuffer until it reaches maxBufferSize, then unregisters. Audio passes through
 * an in-process pipe: startRecording points the recorder at the write end, and readAudioEntropy
 * drains the read end, then stops and releases the recorder.
 */
package com.soltavia.csg4.services.random_generator

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor

import com.prireto.sc3.MainApplication
import com.prireto.sc3.logging.Logger

import java.io.ByteArrayOutputStream
import java.security.SecureRandom

open class CsgRandomGeneratorImpl : CsgRandomGenerator, SensorEventListener {
    private val sensorTypes = listOf(
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_ROTATION_VECTOR
    )
    /**
     * Resolved from the application context when an instance is built, so MainApplication must
     * already hold a context at that point.
     */
    private val sensorManager = MainApplication.getContext().getSystemService( Context.SENSOR_SERVICE ) as SensorManager
    /**
     * Set only in initEntropySources. registerSensorListeners reads it whenever there are sensors,
     * so calling that before init throws UninitializedPropertyAccessException.
     */
    private lateinit var handler : Handler
    private val entropyBuffer = ByteArrayOutputStream()
    private val sensors = arrayListOf<Sensor>()
    private val maxBufferSize = 1000000
    /**
     * Index 1 is the write end handed to the recorder, and index 0 is the read end drained by
     * readAudioEntropy.
     */
    private val pipe: Array<ParcelFileDescriptor> = ParcelFileDescriptor.createPipe()
    private var recorder: MediaRecorder = MediaRecorder()
    private var recorderPrepared = false
    /**
     * Once true, startRecording returns before recorder.start, because readAudioEntropy has
     * already released the recorder.
     */
    private var recordingStopped = false

    open fun initEntropySources() {
        val handlerThread = HandlerThread(CsgRandomGeneratorImpl::class.java.name)
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        // Keeps only sensors whose type is in sensorTypes. An empty result makes
        // registerSensorListeners fall back to SecureRandom bytes.
        sensors.addAll(
                sensorManager.getSensorList(Sensor.TYPE_ALL)
                        .filter { sensor -> sensor.type in sensorTypes }
        )
        registerSensorListeners(maxBufferSize)
    }


    open fun startRecording(): Boolean {
        // The recorder is configured and prepared only on the first call. Later calls go straight
        // to the start step.
        if (!recorderPrepared) {
            recorder.setAudioSource( MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            recorder.setOutputFile(ParcelFileDescriptor(pipe[1]).fileDescriptor)
            recorder.prepare()
            recorderPrepared = true
        }
        if(recordingStopped)
            return true

        // Starting from a wrong recorder state throws IllegalStateException, which is reported as
        // false instead of propagating.
        return try {
            recorder.start()
            true
        } catch (e: IllegalStateException) {
            false
        }
    }

    override fun generateRandomBytes(numBytes: Int): ByteArray {
        val randomBytes = ByteArray(numBytes)
        SecureRandom().nextBytes(randomBytes)
        return randomBytes
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // The !! throws NullPointerException on a null event or sensor. A reading counts only when
        // the default sensor for the event's type is in sensors.
        if (sensors.contains(sensorManager.getDefaultSensor(event?.sensor?.type!!)))
            if(entropyBuffer.size() < maxBufferSize) {
                // Each event adds 16 bytes: three axis values and the current time, each passed
                // through floatToBytes. The size check runs before the writes, so the buffer can
                // pass maxBufferSize by up to 15 bytes.
                entropyBuffer.write(floatToBytes(event!!.values[0]))
                entropyBuffer.write(floatToBytes(event.values[1]))
                entropyBuffer.write(floatToBytes(event.values[2]))
                entropyBuffer.write(floatToBytes(System.currentTimeMillis().toFloat()))
            } else {
                for (sensor in sensors) {
                    sensorManager.unregisterListener(this, sensor)
                }
            }
    }

    open fun readAudioEntropy(bytesNeeded: Int): ByteArray {
        val inputStream = ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor(pipe[0]))
        val headerSize = 500
        // Allow recording for more than needed, we will skip the first `headerSize` bytes
        val audioBuffer = ByteArray(bytesNeeded + headerSize * 2)
        var readBytes = 0
        var bytesRead = inputStream.read(audioBuffer, 0,  audioBuffer.size)
        val baos = ByteArrayOutputStream()
        // Reads until at least audioBuffer.size bytes are collected or the stream ends. A single
        // read can overshoot, so baos may hold more than that.
        while (bytesRead != -1) {
            baos.write(audioBuffer, 0, bytesRead)
            readBytes += bytesRead
            if (readBytes >= audioBuffer.size)
                break
            bytesRead = inputStream.read(audioBuffer, 0, audioBuffer.size)
        }
        try {
            // If stop or release fails, the failure is only logged and recordingStopped stays
            // false.
            recorder.stop()
            recorder.release()
            recordingStopped = true
        } catch (e: Exception) {
            Logger.log(CsgRandomGeneratorImpl::class.java.name,"Could not stop audio recorder")
        }
        baos.flush()
        // Skips the first headerSize bytes and returns exactly bytesNeeded bytes. For bytesNeeded
        // 32 the buffer is 1032 bytes and bytes 500 to 531 are returned. If the stream ended with
        // fewer than bytesNeeded + 500 bytes, copyOfRange throws.
        return baos.toByteArray().copyOfRange(headerSize, bytesNeeded + headerSize)
    }

    fun registerSensorListeners(maxBufferSize: Int) {
        if (sensors.size == 0) {
            Logger.log(CsgRandomGeneratorImpl::class.java.name, "No entropy sources registered")
            // Without sensors, the buffer is filled at once with maxBufferSize SecureRandom bytes.
            entropyBuffer.write(generateRandomBytes(maxBufferSize))
            return
        }

        for (sensor in sensors) {
            // Callbacks arrive on the handler's thread, so onSensorChanged runs off the main
            // thread.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(sensor.type), SensorManager.SENSOR_DELAY_NORMAL, handler)
        }
    }

    fun floatToBytes(value: Float) : ByteArray {
        // Truncates toward zero to an Int, then emits its four bytes most significant first. For
        // example, 3.7f gives 0,0,0,3, and -1.5f becomes -1, giving FF FF FF FF.
        return byteArrayOf(
                (value.toInt() shr 24 and 0xFF).toByte(),
                (value.toInt() shr 16 and 0xFF).toByte(),
                (value.toInt() shr 8 and 0xFF).toByte(),
                (value.toInt() and 0xFF).toByte()
        )
    }
}
