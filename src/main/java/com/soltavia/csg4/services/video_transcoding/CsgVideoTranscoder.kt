/*
 * Re-encodes a video file into an MP4 in the app's output folder and suspends until the
 * transcoding library reports the outcome. Each instance builds its video and audio strategies
 * once, and every call reuses them. transcode turns the library's listener callbacks into a
 * CompletableDeferred: completion returns the output file, while a cancel or a failure is rethrown
 * from the suspended call.
 */
package com.soltavia.csg4.services.video_transcoding

import com.soltavia.csg4.CsgPaths
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.source.FilePathDataSource
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import com.otaliastudios.transcoder.resize.AtMostResizer

import java.io.File

import kotlinx.coroutines.CompletableDeferred

class CsgVideoTranscoder {

    /**
     * Frames are scaled so neither side exceeds 1280, at 30 fps with a key frame every 3 seconds.
     */
    private val videoStrategy =
        DefaultVideoStrategy.Builder()
            .addResizer(AtMostResizer(1280, 1280))
            .keyFrameInterval(3f)
            .frameRate(30)
            .bitRate(Long.MIN_VALUE)
            .build()


    /**
     * Channel count and sample rate follow the input track.
     */
    private val audioStrategy =
        CsgAudioTrackStrategy(
            DefaultAudioStrategy.builder()
                .channels(DefaultAudioStrategy.CHANNELS_AS_INPUT)
                .sampleRate(DefaultAudioStrategy.SAMPLE_RATE_AS_INPUT)
                .bitRate(Long.MIN_VALUE)
                .options()
        )

    suspend fun transcode(filePath: String): File {
        val job = CompletableDeferred<File>()

        val folder = CsgPaths.getOutputFolder()
        // A path with no '/' gives lastIndexOf -1, so substring(0) keeps the whole string;
        // "/sdcard/clip.v1.mov" gives "clip.v1.mov".
        val fileName = filePath.substring(filePath.lastIndexOf('/') + 1)
        // Only the text before the first dot is kept, so "clip.v1.mov" becomes
        // "transcode_clip.mp4", and inputs with the same stem share one output file.
        val transcodedFileName = "transcode_" + (if (fileName.contains(".")) fileName.split(".")[0] else fileName) + ".mp4"
        val transcodedFile = File(folder, transcodedFileName)

        try {
            val requestBuilder = Transcoder.into(transcodedFile.absolutePath)
            requestBuilder
                .addDataSource(FilePathDataSource(filePath))
                .setAudioTrackStrategy(audioStrategy)
                .setVideoTrackStrategy(videoStrategy)
                .setListener(object : TranscoderListener {
                    override fun onTranscodeProgress(progress: Double) {
                    }

                    // The result code is ignored, so any completion returns the file.
                    override fun onTranscodeCompleted(code: Int) {
                        job.complete(transcodedFile)
                    }

                    override fun onTranscodeCanceled() {
                        job.completeExceptionally(Exception("Canceled"))
                    }

                    override fun onTranscodeFailed(exception: Throwable) {
                        job.completeExceptionally(exception)
                    }

                }).transcode()
        } catch (error: Exception) {
            // A synchronous throw while building or starting the request fails the deferred, so
            // the code below rethrows it instead of waiting.
            job.completeExceptionally(error)
        }
        // If the deferred has already finished, getCompleted returns the file or throws the stored
        // exception; otherwise await suspends until a listener callback fires.
        return if (job.isCompleted) {
            job.getCompleted()
        } else {
            job.await()
        }
    }


}
