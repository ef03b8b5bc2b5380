/*
 * Pairs a local audio file with live data, which it exposes as its playback state.
 */
package com.soltavia.csg4.modules.messaging.presenters

import androidx.lifecycle.MutableLiveData

import java.io.File

import kotlin.Pair

class CsgPreviewAudioDTO(val file: File, private var playingInfo: MutableLiveData<Pair<Boolean, Int>>) : CsgPlayableAudio {
    override val playbackState get() = playingInfo
}
