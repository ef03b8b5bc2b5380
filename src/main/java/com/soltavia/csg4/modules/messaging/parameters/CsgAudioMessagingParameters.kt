package com.soltavia.csg4.modules.messaging.parameters

import androidx.lifecycle.MutableLiveData

/**
 * What the voice note bar shows while recording or previewing; playback state is (playing, ms).
 */
class CsgAudioMessagingParameters {
    val actionText = MutableLiveData<Int>()
    val recordingLocked = MutableLiveData(false)
    val slideHintVisible = MutableLiveData(false)
    val errorMessage = MutableLiveData<String>()
    val audioActive = MutableLiveData(false)
    val recordingTime = MutableLiveData<String>()
    val recordingCancelled = MutableLiveData(false)
    val previewPlaybackState = MutableLiveData<Pair<Boolean, Int>>()
    val previewDuration = MutableLiveData<Int>()
}
