package com.soltavia.csg4.services.video_transcoding

import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy

/**
 * The audio track strategy of the video transcoder: the library's default strategy with the given
 * options.
 */
class CsgAudioTrackStrategy(options: DefaultAudioStrategy.Options) : DefaultAudioStrategy(options)
