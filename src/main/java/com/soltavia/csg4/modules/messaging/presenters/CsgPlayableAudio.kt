package com.soltavia.csg4.modules.messaging.presenters

import androidx.lifecycle.MutableLiveData

/**
 * Audio the messaging screen can play; playbackState is (playing, position in ms).
 */
interface CsgPlayableAudio {
    val playbackState: MutableLiveData<Pair<Boolean, Int>>
}
