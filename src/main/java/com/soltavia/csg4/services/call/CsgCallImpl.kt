/*
 * Wraps a vphone call as a CsgCall and drives its tones, audio focus, vibration, notifications,
 * video devices and call history from the vphone call state. The call state is fetched with this
 * object passed as its Observer, so every onChanged re-runs updateCallState. updateCallState
 * forwards each raw state to raw listeners, then, only when the state differs from the last one,
 * records security results, plays tones, dispatches to state listeners and, on disconnect, writes
 * the call record. Properties and init blocks run top to bottom, so audioHelper and
 * stateChangeHandler exist before the second init block reads the first state. The scope's own Job
 * is cancelled on disconnect, which stops later security-info dispatches.
 */
package com.soltavia.csg4.services.call

import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.soltavia.csg4.services.applifecycle.ApplicationLifecycle
import com.soltavia.csg4.services.call.metrics.CallMetricReportExporter
import com.soltavia.csg4.services.call.metrics.CsgCallMetricData
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.notification.IncomingCallNotificationProvider
import com.soltavia.csg4.services.user_details.UserDetailsKey
import com.soltavia.csg4.services.vibrator.CsgVibrationPatterns
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.utils.WifiLockController
import com.ralsalix.vphone.Call
import com.ralsalix.vphone.CallSecureState
import com.ralsalix.vphone.CallStateState
import com.ralsalix.vphone.Observer
import com.ralsalix.vphone.VideoDevice
import com.ralsalix.vphone.VideoDeviceInfo
import com.ralsalix.vphone.VideoDeviceSlot
import com.ralsalix.vphone.VideoResolution
import com.prireto.sc3.audio.callAudioAttributes
import com.prireto.sc3.commons.EventDispatcher
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.rtstack.DialPadCodes

import java.util.Date
import java.util.UUID

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Wraps a vphone [Call], follows its state changes and drives the call's tones,
 * notifications and video devices.
 */
class CsgCallImpl(
	override val contact: CsgContact,
	override val vphoneCall: Call,
	val incoming: Boolean,
	initialSoundOutput: CsgSoundOutputType
) : Observer(), CsgCall, CoroutineScope, KoinComponent {

	private val callVideoDeviceService: CallVideoDeviceService by inject()

	private val dispatchers: CsgDispatchers by inject()

	/**
	 * A separate Job gives this call its own scope, so cancelling it on disconnect ends only this
	 * call's work and flips isActive, which the CONFIRMED branch checks.
	 */
	override val coroutineContext: CoroutineContext = dispatchers.default + Job()

	/**
	 * stateDispatcher fires only when the vphone state changes, while rawStateDispatcher fires on
	 * every update, repeats included.
	 */
	private val stateDispatcher = EventDispatcher<CsgCallState>()
	private val rawStateDispatcher = EventDispatcher<CsgCallState>()

	private val metricDataCollector = FedCallMetricDataCollector(vphoneCall)

	override val uuid: String = UUID.randomUUID().toString()

	override var isVideoEnabled: Boolean = true
		private set

	override val securityInfoDispatcher = CsgSimpleEventDispatcher<CsgSecurityInfo>()

	override var startTimeMillis: Long = 0

	/**
	 * Set after the first secured tone, so later CONFIRMED updates do not replay it.
	 */
	private var secureToneplayed = false

	private var securityCheckResult: FedCallSecurityCheckResult? = null

	private var disconnectCause: CsgDisconnectCause? = null

	private var keysChanged = false

	private var audioMuted = false

	/**
	 * Last vphone state seen, used both to drop repeated updates and by the state getter; it stays
	 * null, giving UNKNOWN, until a state arrives.
	 */
	private var callStateValue: CallStateState? = null

	private lateinit var audioHelper: CsgCallAudioHelper

	init {
		val direction = if (incoming) CsgCallDirection.INCOMING else CsgCallDirection.OUTGOING
		// audioHelper must be assigned here, before the init block below plays tones through it.
		audioHelper = CsgCallAudioHelper(direction, initialSoundOutput)
	}

	private val stateChangeHandler = CsgCallStateChangeHandler(this)

	/**
	 * Passing this as the observer makes each state change call onChanged and so updateCallState.
	 */
	private val vphoneCallState = vphoneCall.getState(this)

	init {
		// Handles the state already present at creation, before any change is reported.
		updateCallState()

		// Show the call banner, keep wifi awake and bring the call to the user's attention
		stateChangeHandler.callBanner.value.show()
		val wifiLockController = stateChangeHandler.wifiLockController.value
		// Acquires only when wifi is on and the lock is not already held, so a second call does
		// not acquire it again.
		if (wifiLockController.wifiManager.isWifiEnabled && !wifiLockController.wifiLock.isHeld) {
			Logger.log(WifiLockController::class.java, "Acquiring wifi lock")
			wifiLockController.wifiLock.acquire()
		}
		// Outgoing calls start at once; incoming calls open the call screen in the foreground
		// unless audio is being recorded, and otherwise show a notification.
		if (!stateChangeHandler.call.isIncoming) {
			stateChangeHandler.onCallStarted()
		} else if (ApplicationLifecycle.isForeground) {
			if (stateChangeHandler.audioRecorder.value.isRecording()) {
				stateChangeHandler.notificationService.show(IncomingCallNotificationProvider(stateChangeHandler.call))
			} else {
				stateChangeHandler.callActivityStarter.value.start()
			}
		} else {
			stateChangeHandler.notificationService.show(IncomingCallNotificationProvider(stateChangeHandler.call))
		}
	}

	/**
	 * The observer logs the field's current value, and the field is set to null on disconnect, so
	 * changes after that log null values.
	 */
	private var captureSlotInfo: VideoDeviceInfo? = vphoneCall.captureSlot.info(object : Observer() {
		override fun onChanged() {
			logVideoDeviceInfo("own", captureSlotInfo)
		}
	})

	private var renderSlotInfo: VideoDeviceInfo? = vphoneCall.renderSlot.info(object : Observer() {
		override fun onChanged() {
			logVideoDeviceInfo("peer", renderSlotInfo)
		}
	})

	init {
		// Only incoming calls reopen the capture device when the app first returns to the
		// foreground; the listener is removed again on DISCONNECTED.
		if (incoming) {
			ApplicationLifecycle.addSingleShotForegroundedListener(::onSingleShotForegroundedEvent)
		}
	}

	/**
	 * Throws if vphone returned no call state, unlike the other getters, which fall back to
	 * defaults.
	 */
	override val duration: Int get() = vphoneCallState!!.getDuration()

	override val collectedMetrics: List<CsgCallMetricData>
		get() = metricDataCollector.metrics

	override val isVideoCall: Boolean
		get() = vphoneCall.isVideoCall()

	override val isVideoMuted: Boolean
		get() = vphoneCallState?.muteStateForVideo ?: false

	override val securityInfo: CsgSecurityInfo? get() = securityCheckResult?.securityInfo

	override val certificate: String? get() = vphoneCallState?.certificate

	override fun setSoundOutput(type: CsgSoundOutputType) {
		audioHelper.setSoundOutput(type)
	}

	override val soundOutput: CsgSoundOutputType get() = audioHelper.currentSoundOutput

	override fun addSoundOutputListener(listener: (CsgSoundOutputType) -> Unit) {
		audioHelper.soundOutputDispatcher.addListener(listener)
	}

	override fun removeSoundOutputListener(listener: (CsgSoundOutputType) -> Unit) {
		audioHelper.soundOutputDispatcher.removeListener(listener)
	}

	override val isKeysChanged: Boolean
		get() = keysChanged

	override fun getId() = vphoneCall.getCallId()

	override fun addRawStateListener(listener: (CsgCallState) -> Unit) {
		rawStateDispatcher.addListener(listener)
	}

	override val isIncoming: Boolean
		get() = incoming

	override val isAudioMuted: Boolean
		get() = audioMuted

	override fun removeRawStateListener(listener: (CsgCallState) -> Unit) {
		rawStateDispatcher.removeListener(listener)
	}

	override fun addStateListener(listener: (CsgCallState) -> Unit) {
		stateDispatcher.addListener(listener)
	}

	override fun removeStateListener(listener: (CsgCallState) -> Unit) {
		stateDispatcher.removeListener(listener)
	}

	/**
	 * Each null field prints as "null", e.g. after the slot info has been cleared on disconnect.
	 */
	private fun logVideoDeviceInfo(device: String, vdi: VideoDeviceInfo?) {
		Logger.log(
				CsgCallImpl::class.java, "" +
				"Video device update: device = $device, " +
				"orientation = ${vdi?.orientation()} " +
				"width = ${vdi?.width()}, " +
				"height = ${vdi?.height()}, " +
				"format = ${vdi?.pixelFormat()}")
	}

	// Reopens the capture device once the app comes back to the foreground
	@Suppress("UNUSED_PARAMETER")
	private fun onSingleShotForegroundedEvent(unit: Unit) {
		val slot: VideoDeviceSlot = vphoneCall.captureSlot
		// Uses whatever isVideoEnabled holds at foregrounding, so a toggle made while in the
		// background is kept.
		callVideoDeviceService.openVideoDevice(slot, isVideoEnabled)
	}

	override fun startVideo() {
		val slot: VideoDeviceSlot = vphoneCall.captureSlot
		// When video is not muted, the real device is opened according to isVideoEnabled. Otherwise
		// a muted device is opened at HIGH resolution.
		if (!isVideoMuted) {
			callVideoDeviceService.openVideoDevice(slot, isVideoEnabled)
		} else {
			slot.open(VideoDevice.mutedDevice(), VideoResolution.HIGH)
		}
	}

	override fun toggleVideo() {
		val slot: VideoDeviceSlot = vphoneCall.captureSlot
		// The flag is flipped before reopening, so a call with video enabled reopens the device
		// with false.
		isVideoEnabled = !isVideoEnabled
		callVideoDeviceService.openVideoDevice(slot, isVideoEnabled)
	}

	override fun hangup() {
		// The handler is told before vphone hangs up; the DISCONNECTED branch in updateCallState
		// calls onCallEnded as well.
		stateChangeHandler.onCallEnded()
		vphoneCall.hangup()
	}

	/**
	 * UNKNOWN both before any disconnect and when the disconnect reason maps to no cause.
	 */
	override fun getDisconnectCause(): CsgDisconnectCause = this.disconnectCause ?: CsgDisconnectCause.UNKNOWN

	override val state: CsgCallState get() =
		callStateValue?.run { this.correspondingFedState() } ?: CsgCallState.UNKNOWN

	fun updateCallState() {
		vphoneCallState?.run {
			// A null state makes the whole update a no-op.
			state?.let { newStateVP ->
				val newState = newStateVP.correspondingFedState()

				Logger.log(CsgCallImpl::class.java, "Call update: new state received $newStateVP")

				// Raw listeners hear every update, before the duplicate check below.
				rawStateDispatcher.dispatch(newState)

				// If CONFIRMED arrives twice, the second one reaches only raw listeners and none
				// of the branches below.
				if (newStateVP == callStateValue) {
					return@let
				}
				callStateValue = newStateVP

				when (newStateVP) {
					CallStateState.CONFIRMED -> {
						startTimeMillis = System.currentTimeMillis()

						FedCallSecurityChecker()
						vphoneCallState?.let { callState ->
							val secureState = callState.secureState
							// SUITEB and SUITEB_NEW_CERTIFICATE both give the fingerprint-based
							// info, but only SUITEB_NEW_CERTIFICATE marks the keys as changed.
							val newCertificate = secureState == CallSecureState.SUITEB_NEW_CERTIFICATE
							val info: CsgSecurityInfo = when (secureState) {
								CallSecureState.SUITEB, CallSecureState.SUITEB_NEW_CERTIFICATE ->
									FedNIAPAndCNSASecurityInfo(callState.sessionFingerprint)
								else -> FedNIAPSecurityInfo()
							}
							val result = FedCallSecurityCheckResult(info, newCertificate)
							securityCheckResult = result
							// After disconnect cancels the scope this is false, so the result is
							// stored but not dispatched.
							if (this@CsgCallImpl.isActive) {
								securityInfoDispatcher.dispatch(result.securityInfo)
							}
						}

						// The observer may fire several times, so the secured tone is played only once
						if (!secureToneplayed) {
							// securityCheckResult was assigned just above, since vphoneCallState
							// is non-null inside run.
							keysChanged = securityCheckResult!!.keysChanged

							val attributes = callAudioAttributes()
							val tone = if (keysChanged) CallTone.SecuredAfterChangingKeysTone else CallTone.SecuredTone
							audioHelper.tonesPlayer.play(tone, attributes)

							secureToneplayed = true
						}
					}

					CallStateState.DISCONNECTED -> {
						ApplicationLifecycle.removeSingleShotForegroundedListener(::onSingleShotForegroundedEvent)
						// All disconnect bookkeeping runs only when the reason maps to a cause;
						// otherwise disconnectCause stays null and startTimeMillis keeps its
						// value.
						vphoneCallState?.disconnectedReason?.dcCauseFromReason()?.let { cause ->
							disconnectCause = cause

							// A call that never reached CONFIRMED gets its disconnect time as
							// start time, so its history record has a real date.
							if (startTimeMillis == 0L) {
								// The call ended before it was ever confirmed
								startTimeMillis = System.currentTimeMillis()
							}

							audioHelper.onDisconnected(disconnectCause)

							coroutineContext.cancel()

							captureSlotInfo = null
							renderSlotInfo = null
						}
					}
					else -> {}
				}

				// State listeners run after the bookkeeping above, so they already see
				// startTimeMillis and disconnectCause set.
				stateDispatcher.dispatch(newState)

				when (newState) {
					CsgCallState.CONTACTING -> {
						// Only outgoing calls take audio focus and play the contacting tone here.
						if (audioHelper.direction == CsgCallDirection.OUTGOING) {
							val attributes = callAudioAttributes()
							audioHelper.audioService.requestFocus(attributes)
							audioHelper.tonesPlayer.play(CallTone.ContactingTone, attributes)
						}
					}
					CsgCallState.RINGING -> {
						// An incoming ring plays the stored ringtone and vibrates only if the user
						// enabled it and the ringer mode is normal or vibrate, so silent mode gets
						// no vibration.
						if (audioHelper.direction == CsgCallDirection.INCOMING) {
							val attributes = AudioAttributes.Builder()
									.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
							audioHelper.audioService.requestFocus(attributes)
							val ringtoneUri = audioHelper.privateStorageService.value.ringtone().uri()
							audioHelper.tonesPlayer.play(CallTone.Ringtone(ringtoneUri), attributes)
							val vibrateEnabled = audioHelper.privateStorage.value.getBoolean(PrivateKey.VIBRATE_VOICE_ID)
							val ringerAllowsVibration = listOf(AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE)
									.contains(audioHelper.audioService.audioManager.ringerMode)
							if (vibrateEnabled && ringerAllowsVibration) {
								val systemVibrator = audioHelper.vibrator.systemVibrator
								val pattern = CsgVibrationPatterns.INCOMING_CALL_VIBRATION_PATTERN
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									val vibrationAttributes = AudioAttributes.Builder()
											.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
									// Repeat index 0 loops the pattern from its start until cancel
									// is called in CONNECTING or IN_CALL.
									systemVibrator.vibrate(VibrationEffect.createWaveform(pattern.value, 0), vibrationAttributes)
								} else {
									systemVibrator.vibrate(pattern.value, 0)
								}
							}
						} else {
							// For an outgoing call RINGING means the peer is ringing, so the
							// alerting tone plays instead.
							audioHelper.tonesPlayer.play(CallTone.AlertingTone, callAudioAttributes())
						}
					}
					CsgCallState.CONNECTING -> {
						// Stops the ring vibration and whichever tone is current once the call
						// starts connecting.
						audioHelper.vibrator.systemVibrator.cancel()
						audioHelper.tonesPlayer.stopPlayer(audioHelper.tonesPlayer.currentPlayer)
					}
					CsgCallState.SECURING -> {
						val attributes = callAudioAttributes()
						// Outgoing calls already requested focus at CONTACTING, so only incoming
						// calls request it here.
						if (audioHelper.direction == CsgCallDirection.INCOMING) {
							audioHelper.audioService.requestFocus(attributes)
						}
						audioHelper.tonesPlayer.play(CallTone.SecuringTone, attributes)
					}
					CsgCallState.IN_CALL -> {
						audioHelper.vibrator.systemVibrator.cancel()
						audioHelper.tonesPlayer.stopPlayer(audioHelper.tonesPlayer.currentPlayer)
						audioHelper.audioService.requestFocus(callAudioAttributes())
					}
					CsgCallState.RECONNECTING -> {
						audioHelper.tonesPlayer.play(CallTone.ReconnectingTone, callAudioAttributes())
					}
					else -> {}
				}

				// Runs after state listeners have been notified, so history is written only once
				// they have seen DISCONNECTED.
				when (newState) {
					CsgCallState.DISCONNECTED -> {
						stateChangeHandler.onCallEnded()
						val call = stateChangeHandler.call
						// Metrics are exported only for calls that ended with SUCCESS while call
						// statistics are enabled.
						if (call.getDisconnectCause() == CsgDisconnectCause.SUCCESS &&
								stateChangeHandler.userDetails.value.isEnabled(UserDetailsKey.CALL_STATS)) {
							CallMetricReportExporter().export(call)
						}
						// startTimeMillis is set by CONFIRMED or by the disconnect fallback above;
						// it stays 0 only if the disconnect reason mapped to no cause.
						val date = Date(call.startTimeMillis)
						val callRecord = stateChangeHandler.callHistory.value.addCall(
								call.contact.id, call.isIncoming, call.getDisconnectCause(),
								!stateChangeHandler.isMissed(), date, call.duration, call.isVideoCall)
						if (callRecord != null) {
							call.setCallRecordId(callRecord.id.toLong())
						}
						if (stateChangeHandler.isMissed()) {
							stateChangeHandler.callHelper.value.onMissedCall(call.contact.id)
						}
					}
					else -> {}
				}
			}
		}
	}

	override fun sendDtmf(dtmfValue: String) {
		// Digits 0-9 map to themselves, * to 10, # to 11 and A-D to 12-15
		val dtmfCode = (try {
			dtmfValue.toByte().toInt().takeIf { it in 0..9 }
		} catch (e: NumberFormatException) {
			when (dtmfValue) {
				"*" -> 10
				"#" -> 11
				"A" -> 12
				"B" -> 13
				"C" -> 14
				"D" -> 15
				else -> null
			}
		}) ?: throw DialPadCodes.InvalidDtmfValueException("Invalid value supplied fpr DTMF $dtmfValue")

		if (dtmfCode in 0..15) {
			val dtmfSoundPool = audioHelper.dtmfSoundPool
			// Without a sound pool no local tone plays, but the digit is still sent to the peer.
			dtmfSoundPool.soundPool?.let { soundPool ->
				val soundId = when (dtmfCode.toString()) {
					"0" -> dtmfSoundPool.sound0
					"1" -> dtmfSoundPool.sound1
					"2" -> dtmfSoundPool.sound2
					"3" -> dtmfSoundPool.sound3
					"4" -> dtmfSoundPool.sound4
					"5" -> dtmfSoundPool.sound5
					"6" -> dtmfSoundPool.sound6
					"7" -> dtmfSoundPool.sound7
					"8" -> dtmfSoundPool.sound8
					"9" -> dtmfSoundPool.sound9
					"10" -> dtmfSoundPool.soundStar
					"11" -> dtmfSoundPool.soundHash
					else -> dtmfSoundPool.soundDefault
				}
				// Plays at 0.6 volume on both channels, priority 0, no loop, normal rate.
				soundPool.play(soundId, 0.6f, 0.6f, 0, 0, 1.0f)
			}
		}
		// The original string is sent, not the numeric code.
		vphoneCall.sendDtmfDigits(dtmfValue)
	}

	override fun onChanged() = updateCallState()

	override fun answer() {
		// As in hangup, the handler is told first and vphone acts after.
		stateChangeHandler.onCallStarted()
		vphoneCall.answer()
	}

	override fun setAudioMuted(isMuted: Boolean) {
		// vphone is muted first; the cached flag then serves isAudioMuted without asking vphone.
		vphoneCall.setMuteStateForAudio(isMuted)
		audioMuted = isMuted
	}

	override fun setCallRecordId(id: Long) {}

	companion object {
		const val INITIAL_VALUE = 0
	}
}
